CREATE OR REPLACE FUNCTION reposition_course_contents(course_contents_pk1 bigint, new_position int) RETURNS void AS $$
DECLARE
  v_parent bigint;
  v_course bigint;
BEGIN
  SELECT c.parent_pk1, c.crsmain_pk1 INTO v_parent, v_course FROM course_contents c WHERE c.pk1 = reposition_course_contents.course_contents_pk1;
  PERFORM reposition_rows('course_contents', 'crsmain_pk1 = ' || v_course || ' AND parent_pk1 ' ||
          CASE WHEN v_parent IS NULL THEN 'IS NULL' ELSE '= ' || v_parent END, reposition_course_contents.course_contents_pk1, reposition_course_contents.new_position);
END;
$$ LANGUAGE plpgsql
