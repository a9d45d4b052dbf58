-- Deletes a row of course_content_avail by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)).
CREATE OR REPLACE FUNCTION course_content_avail_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_content_avail t WHERE t.pk1 = course_content_avail_rm.p1;
END;
$$ LANGUAGE plpgsql
