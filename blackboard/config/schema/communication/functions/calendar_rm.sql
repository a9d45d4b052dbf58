CREATE OR REPLACE FUNCTION calendar_rm(pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM calendar t WHERE t.pk1 = calendar_rm.pk1;
END;
$$ LANGUAGE plpgsql
