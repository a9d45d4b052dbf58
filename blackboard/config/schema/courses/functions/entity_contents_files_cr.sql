-- Inserts a row of entity_contents_files (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION entity_contents_files_cr(
    "files_pk1" bigint DEFAULT NULL,
    "entity_data_pk1" bigint DEFAULT NULL,
    "entity_data_type" varchar DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO entity_contents_files ("pk1", "files_pk1", "entity_data_pk1", "entity_data_type")
  VALUES (nextval('entity_contents_files_seq'), entity_contents_files_cr."files_pk1", entity_contents_files_cr."entity_data_pk1", entity_contents_files_cr."entity_data_type")
  RETURNING entity_contents_files.pk1 INTO entity_contents_files_cr.pk1;
END;
$$ LANGUAGE plpgsql
