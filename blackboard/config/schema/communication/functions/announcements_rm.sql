CREATE OR REPLACE FUNCTION announcements_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM announcements t WHERE t.pk1 = announcements_rm.p1;
END;
$$ LANGUAGE plpgsql
