-- The active forums of a course (available, within their dates, in an available conference), each
-- with the number of those forums; returned as a cursor.
CREATE OR REPLACE FUNCTION get_forum_count_by_userid(course_pk1 bigint, OUT msg_cursor refcursor)
AS $$
BEGIN
  OPEN msg_cursor FOR
    SELECT f.pk1, count(*) OVER () AS forum_count
      FROM forum_main f JOIN conference_main c ON c.pk1 = f.confmain_pk1
     WHERE c.crsmain_pk1 = get_forum_count_by_userid.course_pk1
       AND c.available_ind = 'Y' AND f.available_ind = 'Y'
       AND (f.start_date IS NULL OR f.start_date <= localtimestamp)
       AND (f.end_date IS NULL OR f.end_date >= localtimestamp)
     ORDER BY c.order_num, f.order_num, f.pk1;
END;
$$ LANGUAGE plpgsql
