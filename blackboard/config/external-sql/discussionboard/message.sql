-- Named queries of discussion messages; values are bound parameters.

-- @name loadMessagesWithStatus.byForumId
SELECT $map.getColumns("m"), $map2.getColumns("u")#if($includeAttachment), $map3.getColumns("a")#end,
       COALESCE(s.important_ind, 'N') = 'Y' AS hasFlag,
       COALESCE(s.subscribed_ind, 'N') = 'Y' AS hasSubscription,
       s.read_state_ind = 'Y' AS isRead,
       (SELECT count(*) FROM msg_main c WHERE c.msgmain_pk1 = m.pk1 AND c.lifecycle = 'PUBLISHED') AS numberOfChildren,
       (SELECT count(*) FROM msg_main c WHERE c.thread_pk1 = m.pk1 AND c.lifecycle = 'PUBLISHED') AS totalChildCount,
       (SELECT count(*) FROM msg_main c JOIN user_msg_state cs ON cs.msgmain_pk1 = c.pk1 AND cs.users_pk1 = ${param.users_pk1}
         WHERE c.thread_pk1 = m.pk1 AND c.lifecycle = 'PUBLISHED' AND cs.read_state_ind = 'Y') AS readChildCount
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
#if($unreadOnly)
   AND (s.read_state_ind IS NULL OR s.read_state_ind <> 'Y')
#end
#if($unreadRepliesToMeOnly)
   AND (s.read_state_ind IS NULL OR s.read_state_ind <> 'Y')
   AND EXISTS (SELECT 1 FROM msg_main p WHERE p.pk1 = m.msgmain_pk1 AND p.users_pk1 = ${param.users_pk1})
#end
 ORDER BY COALESCE(m.thread_pk1, m.pk1), m.posted_date, m.pk1
