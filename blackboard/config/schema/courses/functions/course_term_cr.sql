-- Inserts a row of course_term (course_term).
CREATE OR REPLACE FUNCTION course_term_cr(
    "term_pk1" bigint DEFAULT NULL,
    "crsmain_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_term ("pk1", "term_pk1", "crsmain_pk1")
  VALUES (nextval('course_term_seq'), course_term_cr."term_pk1", course_term_cr."crsmain_pk1")
  RETURNING course_term.pk1 INTO course_term_cr.pk1;
END;
$$ LANGUAGE plpgsql
