-- Inserts a row of work_ctx (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION work_ctx_cr(
    "dummy_col" varchar DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO work_ctx ("pk1", "dummy_col")
  VALUES (nextval('work_ctx_seq'), work_ctx_cr."dummy_col")
  RETURNING work_ctx.pk1 INTO work_ctx_cr.pk1;
END;
$$ LANGUAGE plpgsql
