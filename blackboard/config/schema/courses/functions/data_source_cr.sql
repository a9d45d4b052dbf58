-- Inserts a row of data_source (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION data_source_cr(
    "batch_uid" varchar DEFAULT NULL,
    "description" varchar DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO data_source ("pk1", "batch_uid", "description")
  VALUES (nextval('data_source_seq'), data_source_cr."batch_uid", data_source_cr."description")
  RETURNING data_source.pk1 INTO data_source_cr.pk1;
END;
$$ LANGUAGE plpgsql
