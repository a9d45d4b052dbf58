-- Deletes the grade center settings of a course (crsmain_pk1).
CREATE OR REPLACE FUNCTION gradebook_settings_rm(crsmain_pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM gradebook_settings t WHERE t.crsmain_pk1 = gradebook_settings_rm.crsmain_pk1;
END;
$$ LANGUAGE plpgsql
