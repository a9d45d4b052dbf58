-- Deletes a row of staffinformation by its key.
CREATE OR REPLACE FUNCTION staffinformation_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM staffinformation t WHERE t.pk1 = staffinformation_rm.p1;
END;
$$ LANGUAGE plpgsql
