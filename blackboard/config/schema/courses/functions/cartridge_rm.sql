-- Deletes a row of cartridge by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)).
CREATE OR REPLACE FUNCTION cartridge_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM cartridge t WHERE t.pk1 = cartridge_rm.p1;
END;
$$ LANGUAGE plpgsql
