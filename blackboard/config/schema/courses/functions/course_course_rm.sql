-- Deletes a row of course_course by its key.
CREATE OR REPLACE FUNCTION course_course_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_course t WHERE t.pk1 = course_course_rm.p1;
END;
$$ LANGUAGE plpgsql
