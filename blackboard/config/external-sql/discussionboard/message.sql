-- Named queries of discussion messages; values are bound parameters.

-- @name loadMessagesWithStatus.byForumId
SELECT $map.getColumns("m"), $map2.getColumns("u")#if($includeAttachment), $map3.getColumns("a")#end,
       CASE WHEN s.important_ind = 'Y' THEN 'Y' ELSE 'N' END AS hasFlag,
       CASE WHEN s.subscribed_ind = 'Y' THEN 'Y' ELSE 'N' END AS hasSubscription,
       s.read_state_ind AS isRead,
       (SELECT count(*) FROM msg_main c WHERE c.msgmain_pk1 = m.pk1 AND c.lifecycle = 'PUBLISHED') AS numberOfChildren,
       (SELECT count(*) FROM msg_main c WHERE c.thread_pk1 = m.pk1 AND c.lifecycle = 'PUBLISHED') AS totalChildCount,
       (SELECT count(*) FROM msg_main c JOIN user_msg_state cs ON cs.msgmain_pk1 = c.pk1 AND cs.users_pk1 = ${param.users_pk1}
         WHERE c.thread_pk1 = m.pk1 AND c.lifecycle = 'PUBLISHED' AND cs.read_state_ind = 'Y') AS readChildCount,
       msg_rating(m.pk1) AS averageRating,
       CASE WHEN EXISTS (SELECT 1 FROM msg_attachment x WHERE x.msgmain_pk1 = m.pk1) THEN 'Y' ELSE 'N' END AS hasAttachment
#if($includeTopic)
       , (SELECT t.subject FROM msg_main t WHERE t.pk1 = COALESCE(m.thread_pk1, m.pk1)) AS threadTopic
#end
  FROM $map.getTable("m")
  LEFT JOIN $map2.getTable("u") ON u.pk1 = m.users_pk1
#if($includeAttachment)
  LEFT JOIN $map3.getTable("a") ON a.msgmain_pk1 = m.pk1
#end
  LEFT JOIN user_msg_state s ON s.msgmain_pk1 = m.pk1 AND s.users_pk1 = ${param.users_pk1}
 WHERE m.forummain_pk1 = ${param.forummain_pk1}
   AND (m.lifecycle = 'PUBLISHED' OR m.users_pk1 = ${param.users_pk1})
#if($authorOnly)
   AND m.users_pk1 = ${param.author_pk1}
#end
#if($tagOnly)
   AND EXISTS (SELECT 1 FROM msg_tag g WHERE g.msgmain_pk1 = m.pk1 AND g.tag_pk1 = ${param.tag_pk1})
#end
#if($unreadOnly)
   AND (s.read_state_ind IS NULL OR s.read_state_ind <> 'Y')
#end
#if($unreadRepliesToMeOnly)
   AND (s.read_state_ind IS NULL OR s.read_state_ind <> 'Y')
   AND EXISTS (SELECT 1 FROM msg_main p WHERE p.pk1 = m.msgmain_pk1 AND p.users_pk1 = ${param.users_pk1})
#end
 ORDER BY COALESCE(m.thread_pk1, m.pk1), m.posted_date, m.pk1

-- @name loadMessageWithStatus.byMsgId
SELECT $map.getColumns("m"),
       msg_rating(m.pk1) AS averageRating,
       msg_ancestor_pk1(m.pk1) AS ancestor,
       (SELECT count(*) FROM msg_main c WHERE c.msgmain_pk1 = m.pk1) AS numberOfChildren,
       (SELECT count(*) FROM msg_main c WHERE c.msgmain_pk1 = m.pk1 AND c.lifecycle <> 'DRAFT') AS numberOfChildrenNodraft,
       CASE WHEN EXISTS (SELECT 1 FROM msg_attachment x WHERE x.msgmain_pk1 = m.pk1) THEN 'Y' ELSE 'N' END AS hasAttachment,
       (SELECT count(*) FROM user_msg_state v WHERE v.msgmain_pk1 = m.pk1 AND v.msg_read_count > 0) AS totalViews
#if($useUser)
       , CASE WHEN s.important_ind = 'Y' THEN 'Y' ELSE 'N' END AS hasFlag,
       CASE WHEN s.subscribed_ind = 'Y' THEN 'Y' ELSE 'N' END AS hasSubscription,
       COALESCE(s.msg_read_count, 0) AS readCount,
       s.read_state_ind AS isRead
#end
  FROM $map.getTable("m")
#if($useUser)
  LEFT JOIN user_msg_state s ON s.msgmain_pk1 = m.pk1 AND s.users_pk1 = ${param.users_pk1}
#end
 WHERE m.pk1 = ${param.msgmain_pk1}

-- @name loadMessagesWithStatusAndCounts.byForumId.messagePart
-- The messages of a forum (or only its threads, or only the replies to one message) with the user's status;
-- their counts come from message_db_specific/loadMessagesWithStatusAndCounts.byForumId.countPart.
SELECT $map.getColumns("m"), $map2.getColumns("u"),
       CASE WHEN s.important_ind = 'Y' THEN 'Y' ELSE 'N' END AS hasFlag,
       CASE WHEN s.subscribed_ind = 'Y' THEN 'Y' ELSE 'N' END AS hasSubscription,
       s.read_state_ind AS isRead
#if($includeAttachment)
       , CASE WHEN EXISTS (SELECT 1 FROM msg_attachment x WHERE x.msgmain_pk1 = m.pk1) THEN 'Y' ELSE 'N' END AS hasAttachment
#end
  FROM $map.getTable("m")
  LEFT JOIN $map2.getTable("u") ON u.pk1 = m.users_pk1
  LEFT JOIN user_msg_state s ON s.msgmain_pk1 = m.pk1 AND s.users_pk1 = ${param.users_pk1}
 WHERE m.forummain_pk1 = ${param.forummain_pk1}
   AND (m.lifecycle = 'PUBLISHED' OR m.users_pk1 = ${param.users_pk1})
#if($onlyTopLevelMessages)
   AND m.msgmain_pk1 IS NULL
#end
#if($onlyImmediateChildren)
   AND m.msgmain_pk1 = ${param.msgmain_pk1}
#end
 ORDER BY m.posted_date, m.pk1
