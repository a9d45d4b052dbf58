-- The number of published messages of a forum (forum_pk1), or of a thread (msg_pk1: the message and
-- the replies below it), with the pk1 of the forum's conference; returned as a cursor.
CREATE OR REPLACE FUNCTION get_msg_count_by_userid(forum_pk1 bigint, msg_pk1 bigint, OUT msg_cursor refcursor)
AS $$
BEGIN
  OPEN msg_cursor FOR
    WITH RECURSIVE thread(pk1) AS (
      SELECT get_msg_count_by_userid.msg_pk1
      UNION ALL
      SELECT c.pk1 FROM msg_main c JOIN thread t ON c.msgmain_pk1 = t.pk1)
    SELECT f.confmain_pk1 AS pk1,
           (SELECT count(*) FROM msg_main m
             WHERE m.forummain_pk1 = f.pk1 AND m.lifecycle = 'PUBLISHED'
               AND (get_msg_count_by_userid.msg_pk1 IS NULL OR m.pk1 IN (SELECT t.pk1 FROM thread t))) AS msg_count
      FROM forum_main f
     WHERE f.pk1 = COALESCE(get_msg_count_by_userid.forum_pk1,
                            (SELECT m.forummain_pk1 FROM msg_main m WHERE m.pk1 = get_msg_count_by_userid.msg_pk1));
END;
$$ LANGUAGE plpgsql
