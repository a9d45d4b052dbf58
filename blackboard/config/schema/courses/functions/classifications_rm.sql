-- Deletes a row of classifications by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)).
CREATE OR REPLACE FUNCTION classifications_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM classifications t WHERE t.pk1 = classifications_rm.p1;
END;
$$ LANGUAGE plpgsql
