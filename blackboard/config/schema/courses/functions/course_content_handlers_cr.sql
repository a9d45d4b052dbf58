-- Inserts a row of course_content_handlers (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION course_content_handlers_cr(
    "content_handlers_pk1" bigint DEFAULT NULL,
    "crsmain_pk1" bigint DEFAULT NULL,
    "available_ind" varchar DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_content_handlers ("pk1", "content_handlers_pk1", "crsmain_pk1", "available_ind")
  VALUES (nextval('course_content_handlers_seq'), course_content_handlers_cr."content_handlers_pk1", course_content_handlers_cr."crsmain_pk1", course_content_handlers_cr."available_ind")
  RETURNING course_content_handlers.pk1 INTO course_content_handlers_cr.pk1;
END;
$$ LANGUAGE plpgsql
