-- Deletes a row of term by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION term_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_term WHERE term_pk1 = term_rm.p1;
  DELETE FROM term t WHERE t.pk1 = term_rm.p1;
END;
$$ LANGUAGE plpgsql
