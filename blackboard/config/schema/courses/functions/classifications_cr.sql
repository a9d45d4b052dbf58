-- Inserts a row of classifications (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION classifications_cr(
    "data_src_pk1" bigint DEFAULT NULL,
    "title" varchar DEFAULT NULL,
    "batch_uid" varchar DEFAULT NULL,
    "row_status" integer DEFAULT NULL,
    "parent_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO classifications ("pk1", "data_src_pk1", "title", "batch_uid", "row_status", "parent_pk1")
  VALUES (nextval('classifications_seq'), classifications_cr."data_src_pk1", classifications_cr."title", classifications_cr."batch_uid", COALESCE(classifications_cr."row_status", 0), classifications_cr."parent_pk1")
  RETURNING classifications.pk1 INTO classifications_cr.pk1;
END;
$$ LANGUAGE plpgsql
