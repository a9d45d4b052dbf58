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
