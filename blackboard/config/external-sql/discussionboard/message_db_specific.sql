-- Named queries of discussion messages written for PostgreSQL (recursive queries); values are bound parameters.

-- @name loadMessagesWithStatusAndCounts.byForumId.countPart
-- For each message of loadMessagesWithStatusAndCounts.byForumId.messagePart: its published replies at any depth,
-- those the user has read, flagged, and those unread by the user that answer the user's own posts.
WITH RECURSIVE tree(root, pk1) AS (
  SELECT m.pk1, m.pk1 FROM msg_main m
   WHERE m.forummain_pk1 = ${param.forummain_pk1}
#if($onlyTopLevelMessages)
     AND m.msgmain_pk1 IS NULL
#end
#if($onlyImmediateChildren)
     AND m.msgmain_pk1 = ${param.msgmain_pk1}
#end
  UNION ALL
  SELECT t.root, c.pk1 FROM msg_main c JOIN tree t ON c.msgmain_pk1 = t.pk1
)
SELECT t.root AS pk1,
       count(c.pk1) AS totalChildCount,
       count(c.pk1) FILTER (WHERE s.read_state_ind = 'Y') AS readChildCount,
       count(c.pk1) FILTER (WHERE s.important_ind = 'Y') AS flaggedChildCount,
       count(c.pk1) FILTER (WHERE COALESCE(s.read_state_ind, 'N') <> 'Y' AND p.users_pk1 = ${param.users_pk1})
         AS unreadRepliesToMeChildCount
  FROM tree t
  LEFT JOIN msg_main c ON c.pk1 = t.pk1 AND t.pk1 <> t.root AND c.lifecycle = 'PUBLISHED'
  LEFT JOIN user_msg_state s ON s.msgmain_pk1 = c.pk1 AND s.users_pk1 = ${param.users_pk1}
  LEFT JOIN msg_main p ON p.pk1 = c.msgmain_pk1
 GROUP BY t.root

-- @name increase.message.read.count
-- A user opened the messages of inClause (an IN list on msg_main.pk1): their read counts go up by one, with
-- readtotrue they are marked read too, and a message the user has no state for gets a state with a count of 1.
WITH raised AS (
  UPDATE user_msg_state s SET msg_read_count = COALESCE(s.msg_read_count, 0) + 1 #if($readtotrue), read_state_ind = 'Y'#end
   WHERE s.users_pk1 = ${param.userId} AND s.msgmain_pk1 IN (SELECT pk1 FROM msg_main WHERE $inClause)
  RETURNING s.msgmain_pk1
)
INSERT INTO user_msg_state (pk1, msgmain_pk1, users_pk1, important_ind, msg_read_count, rating, subscribed_ind, read_state_ind)
SELECT nextval('user_msg_state_seq'), m.pk1, ${param.userId}, 'N', 1, 0, 'N', #if($readtotrue)'Y'#else'N'#end
  FROM msg_main m
 WHERE ($inClause) AND m.pk1 NOT IN (SELECT msgmain_pk1 FROM raised)

-- @name loadMessagesWithStatus.byThreadId
-- A message and the replies below it at any depth that the user can see (published or the user's own), with the
-- user's status; with includeParentInfo each one's position among the replies to its parent (0 first, by posting)
-- and its distance from the given message. unreadOnly, repliesToMeOnly (replies to the user's posts) and authorOnly
-- (posts of author_pk1) narrow the list.
WITH RECURSIVE tree(pk1, depth) AS (
  SELECT m.pk1, 0 FROM msg_main m WHERE m.pk1 = ${param.msgmain_pk1}
  UNION ALL
  SELECT c.pk1, t.depth + 1 FROM msg_main c JOIN tree t ON c.msgmain_pk1 = t.pk1
), placed AS (
  SELECT t.pk1, t.depth, row_number() OVER (PARTITION BY x.msgmain_pk1 ORDER BY x.posted_date, x.pk1) - 1 AS position
    FROM tree t JOIN msg_main x ON x.pk1 = t.pk1
)
SELECT $map.getColumns("m"), $map2.getColumns("u")#if($includeAttachment), $map3.getColumns("a")#end,
       CASE WHEN s.important_ind = 'Y' THEN 'Y' ELSE 'N' END AS hasFlag,
       CASE WHEN s.subscribed_ind = 'Y' THEN 'Y' ELSE 'N' END AS hasSubscription,
       s.read_state_ind AS isRead,
       msg_rating(m.pk1) AS averageRating,
       CASE WHEN EXISTS (SELECT 1 FROM msg_attachment x WHERE x.msgmain_pk1 = m.pk1) THEN 'Y' ELSE 'N' END AS hasAttachment,
       (SELECT count(*) FROM msg_main c WHERE c.msgmain_pk1 = m.pk1 AND c.lifecycle = 'PUBLISHED') AS numberOfChildren
#if($includeParentInfo)
       , p.position AS parentPosition, p.depth AS ancestorDistance
#end
  FROM placed p
  JOIN $map.getTable("m") ON m.pk1 = p.pk1
  LEFT JOIN $map2.getTable("u") ON u.pk1 = m.users_pk1
#if($includeAttachment)
  LEFT JOIN $map3.getTable("a") ON a.msgmain_pk1 = m.pk1
#end
  LEFT JOIN user_msg_state s ON s.msgmain_pk1 = m.pk1 AND s.users_pk1 = ${param.users_pk1}
 WHERE (m.lifecycle = 'PUBLISHED' OR m.users_pk1 = ${param.users_pk1})
#if($authorOnly)
   AND m.users_pk1 = ${param.author_pk1}
#end
#if($unreadOnly)
   AND (s.read_state_ind IS NULL OR s.read_state_ind <> 'Y')
#end
#if($repliesToMeOnly)
   AND EXISTS (SELECT 1 FROM msg_main r WHERE r.pk1 = m.msgmain_pk1 AND r.users_pk1 = ${param.users_pk1})
#end
 ORDER BY p.depth, m.posted_date, m.pk1

-- @name loadMessagesWithStatus.byThreadIds
-- The threads of the forum named by threadIdInClause (an IN list on msg_main.pk1), each top message with all the
-- replies below it that the user can see (published or the user's own), with the user's status and, with
-- includeTopic, the subject of its thread.
WITH RECURSIVE tree(pk1, root) AS (
  SELECT pk1, pk1 FROM msg_main WHERE forummain_pk1 = ${param.forummain_pk1} AND ($threadIdInClause)
  UNION ALL
  SELECT c.pk1, t.root FROM msg_main c JOIN tree t ON c.msgmain_pk1 = t.pk1
)
SELECT $map.getColumns("m"), $map2.getColumns("u")#if($includeAttachment), $map3.getColumns("a")#end,
       CASE WHEN s.important_ind = 'Y' THEN 'Y' ELSE 'N' END AS hasFlag,
       CASE WHEN s.subscribed_ind = 'Y' THEN 'Y' ELSE 'N' END AS hasSubscription,
       s.read_state_ind AS isRead,
       msg_rating(m.pk1) AS averageRating,
       CASE WHEN EXISTS (SELECT 1 FROM msg_attachment x WHERE x.msgmain_pk1 = m.pk1) THEN 'Y' ELSE 'N' END AS hasAttachment
#if($includeTopic)
       , (SELECT r.subject FROM msg_main r WHERE r.pk1 = t.root) AS threadTopic
#end
  FROM tree t
  JOIN $map.getTable("m") ON m.pk1 = t.pk1
  LEFT JOIN $map2.getTable("u") ON u.pk1 = m.users_pk1
#if($includeAttachment)
  LEFT JOIN $map3.getTable("a") ON a.msgmain_pk1 = m.pk1
#end
  LEFT JOIN user_msg_state s ON s.msgmain_pk1 = m.pk1 AND s.users_pk1 = ${param.users_pk1}
 WHERE (m.lifecycle = 'PUBLISHED' OR m.users_pk1 = ${param.users_pk1})
 ORDER BY t.root, m.posted_date, m.pk1

-- @name loadMessageCounts.byThreadId
-- The published messages of a thread, its top message and the replies at any depth (totalCount), and those the user
-- has read (readCount).
WITH RECURSIVE tree(pk1) AS (
  SELECT m.pk1 FROM msg_main m WHERE m.pk1 = ${param.msgmain_pk1}
  UNION ALL
  SELECT c.pk1 FROM msg_main c JOIN tree t ON c.msgmain_pk1 = t.pk1
)
SELECT $map.getColumns() FROM (
  SELECT count(*) AS $totalCount,
         count(CASE WHEN EXISTS (SELECT 1 FROM user_msg_state s WHERE s.msgmain_pk1 = m.pk1
                                    AND s.users_pk1 = ${param.users_pk1} AND s.read_state_ind = 'Y') THEN 1 END) AS $readCount
    FROM tree t JOIN msg_main m ON m.pk1 = t.pk1
   WHERE m.lifecycle = 'PUBLISHED'
) counts

-- @name hasDeAnonymizedThreads
-- A row when a thread of the course's forums is marked to be de-anonymized, none otherwise.
SELECT 1 FROM msg_main m
  JOIN forum_main f ON f.pk1 = m.forummain_pk1
  JOIN conference_main c ON c.pk1 = f.confmain_pk1
 WHERE c.crsmain_pk1 = ${param.courseId} AND m.msgmain_pk1 IS NULL AND m.deanonymize_ind = 'Y'
 LIMIT 1
