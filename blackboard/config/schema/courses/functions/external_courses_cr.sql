-- Inserts a row of external_courses (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION external_courses_cr(
    "users_pk1" bigint DEFAULT NULL,
    "title" varchar DEFAULT NULL,
    "url" varchar DEFAULT NULL,
    "start_date" timestamp DEFAULT NULL,
    "end_date" timestamp DEFAULT NULL,
    "description" varchar DEFAULT NULL,
    "is_hidden" varchar DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO external_courses ("pk1", "users_pk1", "title", "url", "start_date", "end_date", "description", "is_hidden")
  VALUES (nextval('external_courses_seq'), external_courses_cr."users_pk1", external_courses_cr."title", external_courses_cr."url", external_courses_cr."start_date", external_courses_cr."end_date", external_courses_cr."description", external_courses_cr."is_hidden")
  RETURNING external_courses.pk1 INTO external_courses_cr.pk1;
END;
$$ LANGUAGE plpgsql
