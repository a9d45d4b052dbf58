-- Inserts a row of course_course (course_course).
CREATE OR REPLACE FUNCTION course_course_cr(
    "crsmain_parent_pk1" bigint DEFAULT NULL,
    "crsmain_pk1" bigint DEFAULT NULL,
    "data_src_pk1" bigint DEFAULT NULL,
    "row_status" int DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_course ("pk1", "crsmain_parent_pk1", "crsmain_pk1", "data_src_pk1", "row_status")
  VALUES (nextval('course_course_seq'), course_course_cr."crsmain_parent_pk1", course_course_cr."crsmain_pk1", course_course_cr."data_src_pk1", COALESCE(course_course_cr."row_status", 0))
  RETURNING course_course.pk1 INTO course_course_cr.pk1;
END;
$$ LANGUAGE plpgsql
