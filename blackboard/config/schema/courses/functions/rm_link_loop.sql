-- Removes the links of course links that, followed link to link, lead back to themselves, in the given
-- course or, when it is null, in every course; the count is the number of links removed.
CREATE OR REPLACE FUNCTION rm_link_loop(p_course_pk1 bigint, OUT p_del_count int) AS $$
BEGIN
  WITH RECURSIVE walk (start_pk1, target_pk1) AS (
    SELECT l.course_contents_pk1, l.link_source_pk1 FROM link l JOIN course_contents c ON c.pk1 = l.course_contents_pk1
     WHERE l.link_source_table = 'COURSE_CONTENTS' AND (p_course_pk1 IS NULL OR c.crsmain_pk1 = p_course_pk1)
    UNION
    SELECT w.start_pk1, l.link_source_pk1 FROM walk w JOIN link l ON l.course_contents_pk1 = w.target_pk1
     WHERE l.link_source_table = 'COURSE_CONTENTS' AND w.target_pk1 <> w.start_pk1
  )
  DELETE FROM link l
   WHERE l.link_source_table = 'COURSE_CONTENTS'
     AND l.course_contents_pk1 IN (SELECT w.start_pk1 FROM walk w WHERE w.target_pk1 = w.start_pk1);
  GET DIAGNOSTICS p_del_count = ROW_COUNT;
END;
$$ LANGUAGE plpgsql
