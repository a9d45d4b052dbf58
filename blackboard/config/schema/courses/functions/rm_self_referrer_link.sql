-- Removes the links of course links that point at themselves, in the given course or, when it is null, in
-- every course; the count is the number of links removed.
CREATE OR REPLACE FUNCTION rm_self_referrer_link(p_course_pk1 bigint, OUT p_del_count int) AS $$
BEGIN
  DELETE FROM link l USING course_contents c
   WHERE l.course_contents_pk1 = c.pk1 AND l.link_source_table = 'COURSE_CONTENTS'
     AND l.link_source_pk1 = l.course_contents_pk1 AND (p_course_pk1 IS NULL OR c.crsmain_pk1 = p_course_pk1);
  GET DIAGNOSTICS p_del_count = ROW_COUNT;
END;
$$ LANGUAGE plpgsql
