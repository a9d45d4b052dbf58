-- Named queries of the institutional hierarchy that need recursive SQL; values are bound parameters.

-- @name load.node.ancestors
-- The node and its ancestors, nearest first.
WITH RECURSIVE anc(node_pk1, depth) AS (
  SELECT n.pk1, 0 FROM mi_node n WHERE n.pk1 = ${param.nodeId}
  UNION ALL
  SELECT p.parent_pk1, a.depth + 1 FROM anc a JOIN mi_node p ON p.pk1 = a.node_pk1 WHERE p.parent_pk1 IS NOT NULL
)
SELECT $map.getColumns() FROM $map.getTable() JOIN anc ON anc.node_pk1 = mi_node.pk1
 ORDER BY anc.depth
