-- Named queries of the tags of discussion messages written for PostgreSQL; the IN list of message ids is built
-- by MessageTagDAO from ids.

-- @name loadTagCloudForMessage
-- The tags of each given message and of the replies below it, filed under the given message.
WITH RECURSIVE tree(root, pk1) AS (
  SELECT pk1, pk1 FROM msg_main WHERE $pk_IdsInClause
  UNION ALL
  SELECT t.root, c.pk1 FROM msg_main c JOIN tree t ON c.msgmain_pk1 = t.pk1
)
SELECT DISTINCT $map.getColumns("t"), tree.root AS msgmain_pk1
  FROM tree
  JOIN msg_tag mt ON mt.msgmain_pk1 = tree.pk1
  JOIN $map.getTable("t") ON t.pk1 = mt.tag_pk1
