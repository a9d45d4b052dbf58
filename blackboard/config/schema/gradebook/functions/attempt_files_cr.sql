-- Joins a saved file to its attempt with the file type code; returns the join row's id.
CREATE OR REPLACE FUNCTION attempt_files_cr(p_files_pk1 bigint, p_attempt_pk1 bigint, p_file_type varchar, OUT p_pk1 bigint)
AS $$
BEGIN
  INSERT INTO attempt_files (pk1, files_pk1, attempt_pk1, file_type)
  VALUES (nextval('attempt_files_seq'), p_files_pk1, p_attempt_pk1, p_file_type)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql
