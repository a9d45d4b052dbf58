-- Deletes an attempt (p1) or every attempt of a group attempt, with their files, staged grading and
-- activity counts, then recomputes the grades they belonged to. log_delete is kept by the history
-- logger, which the callers run first.
CREATE OR REPLACE FUNCTION attempt_rm(p1 bigint DEFAULT NULL, group_attempt_pk1 bigint DEFAULT NULL, log_delete varchar DEFAULT 'N')
RETURNS void AS $$
DECLARE
  r record;
BEGIN
  FOR r IN SELECT a.pk1, a.gradebook_grade_pk1 FROM attempt a
            WHERE a.pk1 = attempt_rm.p1 OR (attempt_rm.group_attempt_pk1 IS NOT NULL AND a.group_attempt_pk1 = attempt_rm.group_attempt_pk1)
  LOOP
    DELETE FROM attempt_files WHERE attempt_pk1 = r.pk1;
    DELETE FROM attempt_staged_grading WHERE attempt_pk1 = r.pk1;
    DELETE FROM interactive_count WHERE attempt_pk1 = r.pk1;
    UPDATE gradebook_log SET attempt_pk1 = NULL WHERE attempt_pk1 = r.pk1;
    DELETE FROM attempt WHERE pk1 = r.pk1;
    PERFORM update_gradebook_grade(NULL, r.gradebook_grade_pk1);
  END LOOP;
  IF attempt_rm.group_attempt_pk1 IS NOT NULL THEN
    DELETE FROM group_attempt_staged_grading WHERE group_attempt_pk1 = attempt_rm.group_attempt_pk1;
    DELETE FROM group_attempt_files WHERE group_attempt_pk1 = attempt_rm.group_attempt_pk1;
    DELETE FROM group_attempt WHERE pk1 = attempt_rm.group_attempt_pk1;
  END IF;
END;
$$ LANGUAGE plpgsql
