-- Inserts a row of course_contents_reviewed (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION course_contents_reviewed_cr(
    "users_pk1" bigint DEFAULT NULL,
    "course_contents_pk1" bigint DEFAULT NULL,
    "review_date" timestamp DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_contents_reviewed ("pk1", "users_pk1", "course_contents_pk1", "review_date")
  VALUES (nextval('course_contents_reviewed_seq'), course_contents_reviewed_cr."users_pk1", course_contents_reviewed_cr."course_contents_pk1", course_contents_reviewed_cr."review_date")
  RETURNING course_contents_reviewed.pk1 INTO course_contents_reviewed_cr.pk1;
END;
$$ LANGUAGE plpgsql
