-- Deletes a row of bb_groupcode by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)).
CREATE OR REPLACE FUNCTION bb_groupcode_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM bb_groupcode t WHERE t.pk1 = bb_groupcode_rm.p1;
END;
$$ LANGUAGE plpgsql
