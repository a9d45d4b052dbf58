-- Inserts a row of files (files).
CREATE OR REPLACE FUNCTION files_cr(
    "recycled" text DEFAULT NULL,
    "file_size" bigint DEFAULT NULL,
    "file_name" text DEFAULT NULL,
    "link_name" text DEFAULT NULL,
    "file_action" text DEFAULT NULL,
    "storage_type" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO files ("pk1", "recycled", "file_size", "file_name", "link_name", "file_action", "storage_type")
  VALUES (nextval('files_seq'), files_cr."recycled", files_cr."file_size", files_cr."file_name", files_cr."link_name", files_cr."file_action", files_cr."storage_type")
  RETURNING files.pk1 INTO files_cr.pk1;
END;
$$ LANGUAGE plpgsql
