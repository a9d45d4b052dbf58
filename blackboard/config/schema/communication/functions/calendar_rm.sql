CREATE OR REPLACE FUNCTION calendar_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM calendar t WHERE t.pk1 = calendar_rm.p1;
END;
$$ LANGUAGE plpgsql
