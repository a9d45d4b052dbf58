-- The conferences of a course in their order, each with its number of forums, the distinct authors
-- of its published messages and the number of those messages; returned as a cursor.
CREATE OR REPLACE FUNCTION get_forum_count_by_courseid(course_pk1 bigint, OUT msg_cursor refcursor)
AS $$
BEGIN
  OPEN msg_cursor FOR
    SELECT c.pk1, c.name,
           (SELECT count(*) FROM forum_main f WHERE f.confmain_pk1 = c.pk1) AS forum_count,
           (SELECT count(DISTINCT m.users_pk1) FROM msg_main m JOIN forum_main f ON f.pk1 = m.forummain_pk1
             WHERE f.confmain_pk1 = c.pk1 AND m.lifecycle = 'PUBLISHED') AS participant_count,
           (SELECT count(*) FROM msg_main m JOIN forum_main f ON f.pk1 = m.forummain_pk1
             WHERE f.confmain_pk1 = c.pk1 AND m.lifecycle = 'PUBLISHED') AS msg_count
      FROM conference_main c
     WHERE c.crsmain_pk1 = get_forum_count_by_courseid.course_pk1
     ORDER BY c.order_num, c.pk1;
END;
$$ LANGUAGE plpgsql
