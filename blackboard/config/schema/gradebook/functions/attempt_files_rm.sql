-- Removes the attempt join row of a file.
CREATE OR REPLACE FUNCTION attempt_files_rm(files_pk1 bigint)
RETURNS void AS $$
BEGIN
  DELETE FROM attempt_files t WHERE t.files_pk1 = attempt_files_rm.files_pk1;
END;
$$ LANGUAGE plpgsql
