-- Named queries of the tags of discussion messages (msg_tag links a message to a tag); values are bound
-- parameters, the IN lists of message ids are built by MessageTagDAO from ids.

-- @name loadTagsByMessageId
SELECT $map.getColumns("t") FROM $map.getTable("t")
  JOIN msg_tag mt ON mt.tag_pk1 = t.pk1
 WHERE mt.msgmain_pk1 = ${param.msgmain_pk1}
 ORDER BY t.value

-- @name loadTagsByMessageIds
-- Each row is a message's link followed by its tag, grouped by message.
SELECT $map.getColumns("m"), $map2.getColumns("t")
  FROM $map.getTable("m")
  JOIN $map2.getTable("t") ON t.pk1 = m.tag_pk1
 WHERE ($msgIds_inClause)
 ORDER BY m.msgmain_pk1, t.value

-- @name loadTagsByForumId
SELECT DISTINCT $map.getColumns("t") FROM $map.getTable("t")
  JOIN msg_tag mt ON mt.tag_pk1 = t.pk1
  JOIN msg_main g ON g.pk1 = mt.msgmain_pk1
 WHERE g.forummain_pk1 = ${param.forummain_pk1}
 ORDER BY t.value

-- @name loadAllTagsByForumId
-- Each row is a message's link followed by its tag, grouped by message.
SELECT $map.getColumns("m"), $map2.getColumns("t")
  FROM $map.getTable("m")
  JOIN $map2.getTable("t") ON t.pk1 = m.tag_pk1
  JOIN msg_main g ON g.pk1 = m.msgmain_pk1
 WHERE g.forummain_pk1 = ${param.forummain_pk1}
 ORDER BY m.msgmain_pk1, t.value
