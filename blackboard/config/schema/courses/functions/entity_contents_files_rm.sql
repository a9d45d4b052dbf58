-- Deletes a row of entity_contents_files by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)).
CREATE OR REPLACE FUNCTION entity_contents_files_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM entity_contents_files t WHERE t.pk1 = entity_contents_files_rm.p1;
END;
$$ LANGUAGE plpgsql
