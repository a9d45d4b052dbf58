-- Deletes a row of group_uploads by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)).
CREATE OR REPLACE FUNCTION group_uploads_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM group_uploads t WHERE t.pk1 = group_uploads_rm.p1;
END;
$$ LANGUAGE plpgsql
