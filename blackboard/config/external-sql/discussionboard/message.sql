-- Named queries of discussion messages; values are bound parameters.

-- @name loadMessagesWithStatus.byForumId
-- thread_msgs: the forum's threads and every reply below them, each with its thread, found once for all rows.
WITH RECURSIVE thread_msgs(pk1, thread_pk1, lifecycle) AS (
  SELECT pk1, pk1, lifecycle FROM msg_main WHERE forummain_pk1 = ${param.forummain_pk1} AND msgmain_pk1 IS NULL
  UNION ALL
  SELECT c.pk1, t.thread_pk1, c.lifecycle FROM msg_main c JOIN thread_msgs t ON t.pk1 = c.msgmain_pk1
)
SELECT $map.getColumns("m"), $map2.getColumns("u")#if($includeAttachment), $map3.getColumns("a")#end,
       CASE WHEN s.important_ind = 'Y' THEN 'Y' ELSE 'N' END AS hasFlag,
       CASE WHEN s.subscribed_ind = 'Y' THEN 'Y' ELSE 'N' END AS hasSubscription,
       s.read_state_ind AS isRead,
       (SELECT count(*) FROM msg_main c WHERE c.msgmain_pk1 = m.pk1 AND c.lifecycle = 'PUBLISHED') AS numberOfChildren,
       (SELECT count(*) FROM thread_msgs c WHERE c.thread_pk1 = m.pk1 AND c.pk1 <> m.pk1
           AND c.lifecycle = 'PUBLISHED') AS totalChildCount,
       (SELECT count(*) FROM thread_msgs c JOIN user_msg_state cs ON cs.msgmain_pk1 = c.pk1 AND cs.users_pk1 = ${param.users_pk1}
         WHERE c.thread_pk1 = m.pk1 AND c.pk1 <> m.pk1
           AND c.lifecycle = 'PUBLISHED' AND cs.read_state_ind = 'Y') AS readChildCount,
       msg_rating(m.pk1) AS averageRating,
       CASE WHEN EXISTS (SELECT 1 FROM msg_attachment x WHERE x.msgmain_pk1 = m.pk1) THEN 'Y' ELSE 'N' END AS hasAttachment
#if($includeTopic)
       , (SELECT t.subject FROM msg_main t WHERE t.pk1 = COALESCE(m.thread_pk1, msg_ancestor_pk1(m.pk1))) AS threadTopic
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
 ORDER BY COALESCE(m.thread_pk1, msg_ancestor_pk1(m.pk1)), m.posted_date, m.pk1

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

-- @name loadMessagesWithStatus.byMsgIds
-- The given messages (msg_ids, a list of pk1) with the user's status, in the columns of loadMessagesWithStatus.byForumId.
SELECT $map.getColumns("m"), $map2.getColumns("u")#if($includeAttachment), $map3.getColumns("a")#end,
       CASE WHEN s.important_ind = 'Y' THEN 'Y' ELSE 'N' END AS hasFlag,
       CASE WHEN s.subscribed_ind = 'Y' THEN 'Y' ELSE 'N' END AS hasSubscription,
       s.read_state_ind AS isRead,
       msg_rating(m.pk1) AS averageRating,
       CASE WHEN EXISTS (SELECT 1 FROM msg_attachment x WHERE x.msgmain_pk1 = m.pk1) THEN 'Y' ELSE 'N' END AS hasAttachment
#if($includeTopic)
       , (SELECT t.subject FROM msg_main t WHERE t.pk1 = msg_ancestor_pk1(m.pk1)) AS threadTopic
#end
  FROM $map.getTable("m")
  LEFT JOIN $map2.getTable("u") ON u.pk1 = m.users_pk1
#if($includeAttachment)
  LEFT JOIN $map3.getTable("a") ON a.msgmain_pk1 = m.pk1
#end
  LEFT JOIN user_msg_state s ON s.msgmain_pk1 = m.pk1 AND s.users_pk1 = ${param.users_pk1}
 WHERE m.pk1 IN ($msg_ids)
 ORDER BY m.posted_date, m.pk1

-- @name loadMessagesWithStatus.bySearch
-- The messages the user can see (published or the user's own) in the scope (scope_type thread, forum, conference or
-- course, the one of scope_pk1) whose text, posted name or subject holds the keyword, posted within the dates; newest
-- first, with the user's status.
SELECT $map.getColumns("m"), $map2.getColumns("u")#if($includeAttachment), $map3.getColumns("a")#end,
       CASE WHEN s.important_ind = 'Y' THEN 'Y' ELSE 'N' END AS hasFlag,
       CASE WHEN s.subscribed_ind = 'Y' THEN 'Y' ELSE 'N' END AS hasSubscription,
       s.read_state_ind AS isRead,
       msg_rating(m.pk1) AS averageRating,
       CASE WHEN EXISTS (SELECT 1 FROM msg_attachment x WHERE x.msgmain_pk1 = m.pk1) THEN 'Y' ELSE 'N' END AS hasAttachment
#if($includeTopic)
       , (SELECT t.subject FROM msg_main t WHERE t.pk1 = msg_ancestor_pk1(m.pk1)) AS threadTopic
#end
  FROM $map.getTable("m")
  LEFT JOIN $map2.getTable("u") ON u.pk1 = m.users_pk1
#if($includeAttachment)
  LEFT JOIN $map3.getTable("a") ON a.msgmain_pk1 = m.pk1
#end
  LEFT JOIN user_msg_state s ON s.msgmain_pk1 = m.pk1 AND s.users_pk1 = ${param.users_pk1}
 WHERE (m.lifecycle = 'PUBLISHED' OR m.users_pk1 = ${param.users_pk1})
#if($scope_type == "thread")
   AND msg_ancestor_pk1(m.pk1) = ${param.scope_pk1}
#elseif($scope_type == "forum")
   AND m.forummain_pk1 = ${param.scope_pk1}
#elseif($scope_type == "conference")
   AND m.forummain_pk1 IN (SELECT f.pk1 FROM forum_main f WHERE f.confmain_pk1 = ${param.scope_pk1})
#elseif($scope_type == "course")
   AND m.forummain_pk1 IN (SELECT f.pk1 FROM forum_main f JOIN conference_main c ON c.pk1 = f.confmain_pk1
                            WHERE c.crsmain_pk1 = ${param.scope_pk1})
#end
#if($hasKeyword)
   AND (lower(m.msg_text) LIKE ${param.keyword}#if($escapeKeyword) ESCAPE '!'#end
        OR lower(m.posted_name) LIKE ${param.keyword}#if($escapeKeyword) ESCAPE '!'#end
        OR lower(m.subject) LIKE ${param.keyword}#if($escapeKeyword) ESCAPE '!'#end)
#end
#if($hasStartDate)
   AND m.posted_date >= ${param.startDate}
#end
#if($hasEndDate)
   AND m.posted_date <= ${param.endDate}
#end
 ORDER BY m.pk1 DESC

-- @name loadMessages.byForumIdMessageIdAndUserId
-- The replies to a message of the forum that the user can see (published or the user's own), with the user's status.
SELECT $map.getColumns("m"), $map2.getColumns("u"),
       CASE WHEN s.important_ind = 'Y' THEN 'Y' ELSE 'N' END AS hasFlag,
       CASE WHEN s.subscribed_ind = 'Y' THEN 'Y' ELSE 'N' END AS hasSubscription,
       s.read_state_ind AS isRead
  FROM $map.getTable("m")
  LEFT JOIN $map2.getTable("u") ON u.pk1 = m.users_pk1
  LEFT JOIN user_msg_state s ON s.msgmain_pk1 = m.pk1 AND s.users_pk1 = ${param.users_pk1}
 WHERE m.forummain_pk1 = ${param.forummain_pk1}
   AND m.msgmain_pk1 = ${param.msgmain_pk1}
   AND (m.lifecycle = 'PUBLISHED' OR m.users_pk1 = ${param.users_pk1})
 ORDER BY m.posted_date, m.pk1

-- @name loadMessages.subThreeLevelByMessageId
-- The ids of the replies to a message, of their replies and of the replies to those (three levels), deepest first.
WITH RECURSIVE below(pk1, depth) AS (
  SELECT m.pk1, 1 FROM msg_main m WHERE m.msgmain_pk1 = ${param.msgmain_pk1}
  UNION ALL
  SELECT c.pk1, b.depth + 1 FROM msg_main c JOIN below b ON c.msgmain_pk1 = b.pk1 WHERE b.depth < 3
)
SELECT pk1 FROM below ORDER BY depth DESC, pk1

-- @name load.totalCount.by.messageId
-- The number of published replies below a message, at any depth.
WITH RECURSIVE below(pk1, lifecycle) AS (
  SELECT m.pk1, m.lifecycle FROM msg_main m WHERE m.msgmain_pk1 = ${param.msgmain_pk1}
  UNION ALL
  SELECT c.pk1, c.lifecycle FROM msg_main c JOIN below b ON c.msgmain_pk1 = b.pk1
)
SELECT count(*) FROM below WHERE lifecycle = 'PUBLISHED'

-- @name loadThreadCounts.byForumId
-- The number of threads (top messages) of a forum, whatever their lifecycle.
SELECT count(*) FROM msg_main WHERE forummain_pk1 = ${param.forummain_pk1} AND msgmain_pk1 IS NULL

-- @name loadMessageCounts.byConferenceId
-- The published messages of the forums of a conference (totalCount) and those the user has read (readCount).
SELECT $map.getColumns() FROM (
  SELECT count(*) AS $totalCount,
         count(CASE WHEN EXISTS (SELECT 1 FROM user_msg_state s WHERE s.msgmain_pk1 = m.pk1
                                    AND s.users_pk1 = ${param.users_pk1} AND s.read_state_ind = 'Y') THEN 1 END) AS $readCount
    FROM msg_main m JOIN forum_main f ON f.pk1 = m.forummain_pk1
   WHERE f.confmain_pk1 = ${param.confmain_pk1} AND m.lifecycle = 'PUBLISHED'
) counts

-- @name loadMessageCounts.byForumId
-- The published messages of a forum (totalCount) and those the user has read (readCount).
SELECT $map.getColumns() FROM (
  SELECT count(*) AS $totalCount,
         count(CASE WHEN EXISTS (SELECT 1 FROM user_msg_state s WHERE s.msgmain_pk1 = m.pk1
                                    AND s.users_pk1 = ${param.users_pk1} AND s.read_state_ind = 'Y') THEN 1 END) AS $readCount
    FROM msg_main m
   WHERE m.forummain_pk1 = ${param.forummain_pk1} AND m.lifecycle = 'PUBLISHED'
) counts

-- @name loadMessageCounts.byMsgIds
-- The given messages (msg_ids, a list of pk1: totalCount) and those the user has read (readCount).
SELECT $map.getColumns() FROM (
  SELECT count(*) AS $totalCount,
         count(CASE WHEN EXISTS (SELECT 1 FROM user_msg_state s WHERE s.msgmain_pk1 = m.pk1
                                    AND s.users_pk1 = ${param.users_pk1} AND s.read_state_ind = 'Y') THEN 1 END) AS $readCount
    FROM msg_main m
   WHERE m.pk1 IN ($msg_ids)
) counts

-- @name loadFirstAndOtherReplyMessageCounts.byForumId
-- The published replies of a forum (of the user with filterUser): those to a thread's top message and the deeper ones.
SELECT $map.getColumns() FROM (
  SELECT count(CASE WHEN p.msgmain_pk1 IS NULL THEN 1 END) AS $firstLevelReplyCount,
         count(CASE WHEN p.msgmain_pk1 IS NOT NULL THEN 1 END) AS $otherLevelReplyCount
    FROM msg_main m JOIN msg_main p ON p.pk1 = m.msgmain_pk1
   WHERE m.forummain_pk1 = ${param.forummain_pk1} AND m.lifecycle = 'PUBLISHED'
#if($filterUser)
     AND m.users_pk1 = ${param.users_pk1}
#end
) counts

-- @name loadFirstAndOtherReplyMessageCounts.byForumIdAndGroupId
-- The published replies of a forum by the members of a group: those to a thread's top message and the deeper ones.
SELECT $map.getColumns() FROM (
  SELECT count(CASE WHEN p.msgmain_pk1 IS NULL THEN 1 END) AS $firstLevelReplyCount,
         count(CASE WHEN p.msgmain_pk1 IS NOT NULL THEN 1 END) AS $otherLevelReplyCount
    FROM msg_main m JOIN msg_main p ON p.pk1 = m.msgmain_pk1
   WHERE m.forummain_pk1 = ${param.forummain_pk1} AND m.lifecycle = 'PUBLISHED'
     AND m.users_pk1 IN (SELECT cu.users_pk1 FROM group_users g JOIN course_users cu ON cu.pk1 = g.course_users_pk1
                          WHERE g.groups_pk1 = ${param.group_pk1})
) counts

-- @name loadMessageCounts.groupByUserIdWhereColumnEquals
-- Per member of the course (course_id) who posted published messages whose groupByColumn is groupByValue: all of
-- them, the threads started, the replies to a thread's top message and the deeper replies; with needSearch only
-- members whose name or user name holds q, with filterUser only the users of user_ids, with dueDateBefore only
-- messages posted by dueDate.
SELECT $map.getColumns() FROM (
  SELECT u.pk1, u.firstname, u.lastname, u.middlename, u.cld_avatar_url,
         count(*) AS totalcount,
         count(CASE WHEN m.msgmain_pk1 IS NULL THEN 1 END) AS initialPostCount,
         count(CASE WHEN m.msgmain_pk1 IS NOT NULL AND p.msgmain_pk1 IS NULL THEN 1 END) AS topLevelReplyCount,
         count(CASE WHEN p.msgmain_pk1 IS NOT NULL THEN 1 END) AS secondLevelReplyCount
    FROM msg_main m
    JOIN users u ON u.pk1 = m.users_pk1
    LEFT JOIN msg_main p ON p.pk1 = m.msgmain_pk1
   WHERE m.${groupByColumn} = $groupByValue
     AND m.lifecycle = 'PUBLISHED'
     AND EXISTS (SELECT 1 FROM course_users cu WHERE cu.users_pk1 = u.pk1 AND cu.crsmain_pk1 = $course_id)
#if($needSearch)
     AND (lower(u.firstname) LIKE ${param.q} OR lower(u.lastname) LIKE ${param.q} OR lower(u.user_id) LIKE ${param.q})
#end
#if($dueDateBefore)
     AND m.posted_date <= ${param.dueDate}
#end
#if($filterUser)
     AND u.pk1 IN ($user_ids)
#end
   GROUP BY u.pk1, u.firstname, u.lastname, u.middlename, u.cld_avatar_url
) counts
 ORDER BY lastname, firstname, pk1

-- @name load_message_id_by_linkrefid
-- The message of the course whose link reference id is the given one.
SELECT m.pk1 FROM msg_main m
  JOIN forum_main f ON f.pk1 = m.forummain_pk1
  JOIN conference_main c ON c.pk1 = f.confmain_pk1
 WHERE c.crsmain_pk1 = ${param.courseId} AND m.linkrefid = ${param.linkrefid}

-- @name load_message_by_linkrefid
-- The message of the course whose link reference id is the given one.
SELECT $map.getColumns("m") FROM $map.getTable("m")
  JOIN forum_main f ON f.pk1 = m.forummain_pk1
  JOIN conference_main c ON c.pk1 = f.confmain_pk1
 WHERE c.crsmain_pk1 = ${param.courseId} AND m.linkrefid = ${param.linkrefid}

-- @name load_potential_message_list_by_course_id
-- The messages of the forums of a course.
SELECT $map.getColumns("m") FROM $map.getTable("m")
  JOIN forum_main f ON f.pk1 = m.forummain_pk1
  JOIN conference_main c ON c.pk1 = f.confmain_pk1
 WHERE c.crsmain_pk1 = ${param.courseId}
 ORDER BY m.pk1

-- @name updateAuthorOfDeAnonymizedThreads
-- The threads of the course's forums marked to be de-anonymized get the given author and lose their anonymity.
UPDATE msg_main SET users_pk1 = ${param.userId}, posted_name = ${param.username}, post_as_annon_ind = 'N'
 WHERE msgmain_pk1 IS NULL AND deanonymize_ind = 'Y'
   AND forummain_pk1 IN (SELECT f.pk1 FROM forum_main f JOIN conference_main c ON c.pk1 = f.confmain_pk1
                          WHERE c.crsmain_pk1 = ${param.courseId})

-- @name clearDeAnonymizedThreadsFlag
-- The threads of the course's forums are no longer marked to be de-anonymized.
UPDATE msg_main SET deanonymize_ind = 'N'
 WHERE msgmain_pk1 IS NULL AND deanonymize_ind = 'Y'
   AND forummain_pk1 IN (SELECT f.pk1 FROM forum_main f JOIN conference_main c ON c.pk1 = f.confmain_pk1
                          WHERE c.crsmain_pk1 = ${param.courseId})

-- @name mergeUserMsgStateDuplication.update
-- The states of a user for a message with the kept read_state_ind take the flags, rating and read count of all the
-- user's states for that message (the others are deleted after).
UPDATE user_msg_state s
   SET important_ind = d.important_ind, subscribed_ind = d.subscribed_ind, rating = d.rating,
       msg_read_count = d.msg_read_count
  FROM (SELECT max(important_ind) AS important_ind, max(subscribed_ind) AS subscribed_ind, max(rating) AS rating,
               sum(COALESCE(msg_read_count, 0)) AS msg_read_count
          FROM user_msg_state WHERE users_pk1 = ${param.users_pk1} AND msgmain_pk1 = ${param.msgmain_pk1}) d
 WHERE s.users_pk1 = ${param.users_pk1} AND s.msgmain_pk1 = ${param.msgmain_pk1} AND s.read_state_ind = ${param.read_state_ind}
