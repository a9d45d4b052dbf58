-- Recomputes the attempt summary of a grade (first/last, highest/lowest, first/last graded and the
-- average of graded scores) from its attempts. Called with an attempt id, a grade id or both.
-- Graded attempts have status 7, 8 or 9 and are not exempt.
CREATE OR REPLACE FUNCTION update_gradebook_grade(attempt_pk1 bigint DEFAULT NULL, gradebook_grade_pk1 bigint DEFAULT NULL)
RETURNS void AS $$
DECLARE
  v_grade bigint := gradebook_grade_pk1;
BEGIN
  IF v_grade IS NULL THEN
    SELECT a.gradebook_grade_pk1 INTO v_grade FROM attempt a WHERE a.pk1 = update_gradebook_grade.attempt_pk1;
  END IF;
  IF v_grade IS NULL THEN
    RETURN;
  END IF;
  UPDATE gradebook_grade g SET
    first_attempt_pk1 = (SELECT a.pk1 FROM attempt a WHERE a.gradebook_grade_pk1 = v_grade ORDER BY a.attempt_date, a.pk1 LIMIT 1),
    last_attempt_pk1 = (SELECT a.pk1 FROM attempt a WHERE a.gradebook_grade_pk1 = v_grade ORDER BY a.attempt_date DESC, a.pk1 DESC LIMIT 1),
    highest_attempt_pk1 = (SELECT a.pk1 FROM attempt a WHERE a.gradebook_grade_pk1 = v_grade AND a.status IN (7, 8, 9)
                             AND coalesce(a.exempt_ind, 'N') = 'N' ORDER BY a.score DESC NULLS LAST, a.pk1 LIMIT 1),
    lowest_attempt_pk1 = (SELECT a.pk1 FROM attempt a WHERE a.gradebook_grade_pk1 = v_grade AND a.status IN (7, 8, 9)
                            AND coalesce(a.exempt_ind, 'N') = 'N' ORDER BY a.score NULLS LAST, a.pk1 LIMIT 1),
    first_graded_attempt_pk1 = (SELECT a.pk1 FROM attempt a WHERE a.gradebook_grade_pk1 = v_grade AND a.status IN (7, 8, 9)
                                  AND coalesce(a.exempt_ind, 'N') = 'N' ORDER BY a.attempt_date, a.pk1 LIMIT 1),
    last_graded_attempt_pk1 = (SELECT a.pk1 FROM attempt a WHERE a.gradebook_grade_pk1 = v_grade AND a.status IN (7, 8, 9)
                                 AND coalesce(a.exempt_ind, 'N') = 'N' ORDER BY a.attempt_date DESC, a.pk1 DESC LIMIT 1),
    average_score = (SELECT avg(a.score) FROM attempt a WHERE a.gradebook_grade_pk1 = v_grade AND a.status IN (7, 8, 9)
                       AND coalesce(a.exempt_ind, 'N') = 'N')
  WHERE g.pk1 = v_grade;
END;
$$ LANGUAGE plpgsql
