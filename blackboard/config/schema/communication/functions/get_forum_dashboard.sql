-- The figures of a user's published posts: for each forum of a course (course_pk1), for one forum
-- (forum_pk1), or for one thread (message_pk1: the message and the replies below it). Each row has
-- the forum's pk1, the average, largest and smallest post size (body_length), the latest post, the
-- number of posts and their average position in their threads (1 for a thread's first post, 2 for
-- a reply to it...); returned as a cursor.
CREATE OR REPLACE FUNCTION get_forum_dashboard(course_pk1 bigint DEFAULT NULL, forum_pk1 bigint DEFAULT NULL,
  message_pk1 bigint DEFAULT NULL, user_pk1 bigint DEFAULT NULL, OUT msg_cursor refcursor)
AS $$
BEGIN
  OPEN msg_cursor FOR
    WITH RECURSIVE forums(pk1, conf_order, forum_order) AS (
      SELECT f.pk1, c.order_num, f.order_num
        FROM forum_main f JOIN conference_main c ON c.pk1 = f.confmain_pk1
       WHERE c.crsmain_pk1 = get_forum_dashboard.course_pk1 OR f.pk1 = get_forum_dashboard.forum_pk1
          OR f.pk1 = (SELECT m.forummain_pk1 FROM msg_main m WHERE m.pk1 = get_forum_dashboard.message_pk1)),
    tree(pk1, depth, in_scope) AS (
      SELECT m.pk1, 1, get_forum_dashboard.message_pk1 IS NULL OR m.pk1 = get_forum_dashboard.message_pk1
        FROM msg_main m JOIN forums fs ON fs.pk1 = m.forummain_pk1
       WHERE m.msgmain_pk1 IS NULL
      UNION ALL
      SELECT c.pk1, t.depth + 1, t.in_scope OR c.pk1 = get_forum_dashboard.message_pk1
        FROM msg_main c JOIN tree t ON c.msgmain_pk1 = t.pk1),
    posts(forummain_pk1, depth, body_length, posted_date) AS (
      SELECT m.forummain_pk1, t.depth, m.body_length, m.posted_date
        FROM tree t JOIN msg_main m ON m.pk1 = t.pk1
       WHERE t.in_scope AND m.users_pk1 = get_forum_dashboard.user_pk1 AND m.lifecycle = 'PUBLISHED')
    SELECT fs.pk1, round(avg(p.body_length)) AS avg_post_size, max(p.body_length) AS max_post_size,
           min(p.body_length) AS min_post_size, max(p.posted_date) AS most_recent_post,
           count(p.forummain_pk1) AS msg_count, round(avg(p.depth), 2) AS avg_post_position
      FROM forums fs LEFT JOIN posts p ON p.forummain_pk1 = fs.pk1
     GROUP BY fs.pk1, fs.conf_order, fs.forum_order
     ORDER BY fs.conf_order, fs.forum_order, fs.pk1;
END;
$$ LANGUAGE plpgsql
