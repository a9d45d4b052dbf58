-- Deletes a row of course_application by its key.
CREATE OR REPLACE FUNCTION course_application_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_application t WHERE t.pk1 = course_application_rm.p1;
END;
$$ LANGUAGE plpgsql
