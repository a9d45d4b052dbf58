-- Deletes a row of course_toc by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION course_toc_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM link WHERE course_toc_pk1 = course_toc_rm.p1;
  DELETE FROM course_toc t WHERE t.pk1 = course_toc_rm.p1;
END;
$$ LANGUAGE plpgsql
