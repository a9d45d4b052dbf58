-- Deletes a row of course_term by its key.
CREATE OR REPLACE FUNCTION course_term_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_term t WHERE t.pk1 = course_term_rm.p1;
END;
$$ LANGUAGE plpgsql
