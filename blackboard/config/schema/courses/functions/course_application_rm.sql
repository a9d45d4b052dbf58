-- Deletes a row of course_application by its key, or every row of a course (crsmain_pk1).
CREATE OR REPLACE FUNCTION course_application_rm(p1 bigint DEFAULT NULL, crsmain_pk1 bigint DEFAULT NULL) RETURNS void AS $$
BEGIN
  DELETE FROM course_application t WHERE t.pk1 = course_application_rm.p1 OR t.crsmain_pk1 = course_application_rm.crsmain_pk1;
END;
$$ LANGUAGE plpgsql
