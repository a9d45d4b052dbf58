-- Deletes a row of course_size by its key.
CREATE OR REPLACE FUNCTION course_size_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_size t WHERE t.pk1 = course_size_rm.p1;
END;
$$ LANGUAGE plpgsql
