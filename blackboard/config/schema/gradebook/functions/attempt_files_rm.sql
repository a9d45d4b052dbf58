-- Removes the attempt join row of a file.
CREATE OR REPLACE FUNCTION attempt_files_rm(id bigint)
RETURNS void AS $$
BEGIN
  DELETE FROM attempt_files WHERE files_pk1 = attempt_files_rm.id;
END;
$$ LANGUAGE plpgsql
