-- Deletes a row of files by its key.
CREATE OR REPLACE FUNCTION files_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM files t WHERE t.pk1 = files_rm.p1;
END;
$$ LANGUAGE plpgsql
