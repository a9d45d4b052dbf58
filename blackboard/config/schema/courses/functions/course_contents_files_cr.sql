-- Inserts a row of course_contents_files (course_contents_files).
CREATE OR REPLACE FUNCTION course_contents_files_cr(
    "files_pk1" bigint DEFAULT NULL,
    "course_contents_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_contents_files ("pk1", "files_pk1", "course_contents_pk1")
  VALUES (nextval('course_contents_files_seq'), course_contents_files_cr."files_pk1", course_contents_files_cr."course_contents_pk1")
  RETURNING course_contents_files.pk1 INTO course_contents_files_cr.pk1;
END;
$$ LANGUAGE plpgsql
