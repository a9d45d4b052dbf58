-- Deletes a grade column (p1): soft_delete true only marks it deleted; otherwise the column, its
-- grades, attempts and formula go. With crsmain_pk1 every column of the course is deleted.
CREATE OR REPLACE FUNCTION gradebook_main_rm(p1 bigint DEFAULT NULL, soft_delete boolean DEFAULT false, modifier_pk1 bigint DEFAULT NULL,
                                             modifier_ip varchar DEFAULT NULL, crsmain_pk1 bigint DEFAULT NULL)
RETURNS void AS $$
DECLARE
  r record;
BEGIN
  IF soft_delete AND p1 IS NOT NULL THEN
    UPDATE gradebook_main SET deleted_ind = 'Y', date_modified = now() WHERE pk1 = p1;
    RETURN;
  END IF;
  FOR r IN SELECT m.pk1 FROM gradebook_main m WHERE m.pk1 = gradebook_main_rm.p1 OR m.crsmain_pk1 = gradebook_main_rm.crsmain_pk1
  LOOP
    PERFORM gradebook_grade_rm(NULL, r.pk1);
    DELETE FROM gradebook_formula WHERE gradebook_main_pk1 = r.pk1;
    DELETE FROM attempt_staged_grading WHERE attempt_pk1 NOT IN (SELECT pk1 FROM attempt);
    DELETE FROM gradebook_main WHERE pk1 = r.pk1;
  END LOOP;
END;
$$ LANGUAGE plpgsql
