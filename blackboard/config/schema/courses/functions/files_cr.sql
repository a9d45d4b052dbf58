-- Inserts a row of files (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION files_cr(
    "parent_pk1" bigint DEFAULT NULL,
    "recycled" varchar DEFAULT NULL,
    "file_size" bigint DEFAULT NULL,
    "file_name" varchar DEFAULT NULL,
    "link_name" varchar DEFAULT NULL,
    "file_action" varchar DEFAULT NULL,
    "storage_type" varchar DEFAULT NULL,
    "bb_uuid" varchar DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO files ("pk1", "parent_pk1", "recycled", "file_size", "file_name", "link_name", "file_action", "storage_type", "bb_uuid")
  VALUES (nextval('files_seq'), files_cr."parent_pk1", files_cr."recycled", files_cr."file_size", files_cr."file_name", files_cr."link_name", files_cr."file_action", files_cr."storage_type", files_cr."bb_uuid")
  RETURNING files.pk1 INTO files_cr.pk1;
END;
$$ LANGUAGE plpgsql
