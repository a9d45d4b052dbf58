-- Deletes a row of course_contents_reviewed by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)).
CREATE OR REPLACE FUNCTION course_contents_reviewed_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_contents_reviewed t WHERE t.pk1 = course_contents_reviewed_rm.p1;
END;
$$ LANGUAGE plpgsql
