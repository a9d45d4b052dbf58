-- Deletes one announcement (p1), or every announcement of a course (crsmain_pk1).
CREATE OR REPLACE FUNCTION announcements_rm(p1 bigint DEFAULT NULL, crsmain_pk1 bigint DEFAULT NULL) RETURNS void AS $$
BEGIN
  DELETE FROM announcements t WHERE t.pk1 = announcements_rm.p1 OR t.crsmain_pk1 = announcements_rm.crsmain_pk1;
END;
$$ LANGUAGE plpgsql
