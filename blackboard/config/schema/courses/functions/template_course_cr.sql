-- Inserts a row of template_course (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION template_course_cr(
    "locale" varchar DEFAULT NULL,
    "industry_vertical" varchar DEFAULT NULL,
    "crsmain_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO template_course ("pk1", "locale", "industry_vertical", "crsmain_pk1")
  VALUES (nextval('template_course_seq'), template_course_cr."locale", template_course_cr."industry_vertical", template_course_cr."crsmain_pk1")
  RETURNING template_course.pk1 INTO template_course_cr.pk1;
END;
$$ LANGUAGE plpgsql
