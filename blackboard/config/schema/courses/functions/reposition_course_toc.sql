CREATE OR REPLACE FUNCTION reposition_course_toc(course_toc_pk1 bigint, new_position int) RETURNS void AS $$
BEGIN
  PERFORM reposition_rows('course_toc', 'crsmain_pk1 = ' || t.crsmain_pk1, reposition_course_toc.course_toc_pk1, reposition_course_toc.new_position)
     FROM course_toc t WHERE t.pk1 = reposition_course_toc.course_toc_pk1;
END;
$$ LANGUAGE plpgsql
