CREATE OR REPLACE FUNCTION announcements_rm(pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM announcements t WHERE t.pk1 = announcements_rm.pk1;
END;
$$ LANGUAGE plpgsql
