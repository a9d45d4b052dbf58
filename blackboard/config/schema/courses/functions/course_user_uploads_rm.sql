-- Deletes a row of course_user_uploads by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)).
CREATE OR REPLACE FUNCTION course_user_uploads_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_user_uploads t WHERE t.pk1 = course_user_uploads_rm.p1;
END;
$$ LANGUAGE plpgsql
