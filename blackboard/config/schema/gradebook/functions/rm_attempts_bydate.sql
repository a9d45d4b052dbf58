-- Deletes the attempts of an item or of one grade dated between start_date and end_date.
CREATE OR REPLACE FUNCTION rm_attempts_bydate(gradebook_main_pk1 bigint DEFAULT NULL, gradebook_grade_pk1 bigint DEFAULT NULL,
                                              start_date timestamp DEFAULT NULL, end_date timestamp DEFAULT NULL)
RETURNS void AS $$
DECLARE
  r record;
BEGIN
  FOR r IN SELECT a.pk1 FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
            WHERE (g.gradebook_main_pk1 = rm_attempts_bydate.gradebook_main_pk1 OR g.pk1 = rm_attempts_bydate.gradebook_grade_pk1)
              AND (rm_attempts_bydate.start_date IS NULL OR a.attempt_date >= rm_attempts_bydate.start_date)
              AND (rm_attempts_bydate.end_date IS NULL OR a.attempt_date <= rm_attempts_bydate.end_date)
  LOOP
    PERFORM attempt_rm(r.pk1, NULL, 'N');
  END LOOP;
END;
$$ LANGUAGE plpgsql
