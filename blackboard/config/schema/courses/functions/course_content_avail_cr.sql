-- Inserts a row of course_content_avail (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION course_content_avail_cr(
    "course_contents_pk1" bigint DEFAULT NULL,
    "users_pk1" bigint DEFAULT NULL,
    "first_available" timestamp DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_content_avail ("pk1", "course_contents_pk1", "users_pk1", "first_available")
  VALUES (nextval('course_content_avail_seq'), course_content_avail_cr."course_contents_pk1", course_content_avail_cr."users_pk1", course_content_avail_cr."first_available")
  RETURNING course_content_avail.pk1 INTO course_content_avail_cr.pk1;
END;
$$ LANGUAGE plpgsql
