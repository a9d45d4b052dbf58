-- Deletes the attempts of an item, all of them or only those whose linkrefid matches attempt_type.
CREATE OR REPLACE FUNCTION rm_gradebook_attempts(gradebook_main_pk1 bigint, attempt_type varchar DEFAULT NULL)
RETURNS void AS $$
DECLARE
  r record;
BEGIN
  FOR r IN SELECT a.pk1 FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
            WHERE g.gradebook_main_pk1 = rm_gradebook_attempts.gradebook_main_pk1
              AND (rm_gradebook_attempts.attempt_type IS NULL OR a.linkrefid = rm_gradebook_attempts.attempt_type)
  LOOP
    PERFORM attempt_rm(r.pk1, NULL, 'N');
  END LOOP;
END;
$$ LANGUAGE plpgsql
