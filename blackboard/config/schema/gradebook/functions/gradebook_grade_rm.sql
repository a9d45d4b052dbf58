-- Deletes a grade (by id) or every grade of an item (gradebook_main_pk1), with their attempts.
CREATE OR REPLACE FUNCTION gradebook_grade_rm(p1 bigint DEFAULT NULL, gradebook_main_pk1 bigint DEFAULT NULL)
RETURNS void AS $$
BEGIN
  DELETE FROM attempt_files WHERE attempt_pk1 IN (SELECT a.pk1 FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
                                                  WHERE g.pk1 = gradebook_grade_rm.p1 OR g.gradebook_main_pk1 = gradebook_grade_rm.gradebook_main_pk1);
  DELETE FROM attempt WHERE gradebook_grade_pk1 IN (SELECT g.pk1 FROM gradebook_grade g
                                                    WHERE g.pk1 = gradebook_grade_rm.p1 OR g.gradebook_main_pk1 = gradebook_grade_rm.gradebook_main_pk1);
  DELETE FROM gradebook_grade g WHERE g.pk1 = gradebook_grade_rm.p1 OR g.gradebook_main_pk1 = gradebook_grade_rm.gradebook_main_pk1;
END;
$$ LANGUAGE plpgsql
