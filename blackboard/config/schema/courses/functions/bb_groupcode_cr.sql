-- Inserts a row of bb_groupcode (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION bb_groupcode_cr(
    "batch_uid" varchar DEFAULT NULL,
    "group_pk1" bigint DEFAULT NULL,
    "crsmain_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO bb_groupcode ("pk1", "batch_uid", "group_pk1", "crsmain_pk1")
  VALUES (nextval('bb_groupcode_seq'), bb_groupcode_cr."batch_uid", bb_groupcode_cr."group_pk1", bb_groupcode_cr."crsmain_pk1")
  RETURNING bb_groupcode.pk1 INTO bb_groupcode_cr.pk1;
END;
$$ LANGUAGE plpgsql
