-- Re-evaluates the statuses of an item's attempts against its activity count definitions (interactive_count_col_def):
-- an attempt whose counts reach the trigger counts (of every definition when logical_and_ind is Y, of any one
-- otherwise) needs grading (3 -> 6, or 8 -> 9 once graded), one whose counts do not is in progress (6 -> 3, 9 -> 8).
-- A group attempt is counted and evaluated as one, and its members' attempts take its status. The grades of changed
-- attempts are touched, so that their row version moves.
CREATE OR REPLACE FUNCTION gb_eval_activity_item(gradebook_main_pk1 bigint)
RETURNS void AS $$
BEGIN
  WITH eval AS (
    SELECT x.pk1, CASE WHEN x.status IN (3, 6) THEN (CASE WHEN x.met THEN 6 ELSE 3 END)
                       ELSE (CASE WHEN x.met THEN 9 ELSE 8 END) END AS status
    FROM (SELECT a.pk1, a.status,
                 CASE WHEN bool_and(d.logical_and_ind = 'Y') THEN bool_and(coalesce(c.count, 0) >= d.trigger_count)
                      ELSE bool_or(coalesce(c.count, 0) >= d.trigger_count) END AS met
          FROM attempt a
            JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
            JOIN interactive_count_col_def d ON d.gradebook_main_pk1 = g.gradebook_main_pk1
            LEFT JOIN interactive_count c ON c.col_def_pk1 = d.pk1 AND c.attempt_pk1 = a.pk1
          WHERE g.gradebook_main_pk1 = gb_eval_activity_item.gradebook_main_pk1 AND a.status IN (3, 6, 8, 9)
            AND a.group_attempt_pk1 IS NULL
          GROUP BY a.pk1, a.status) x
  ), changed AS (
    UPDATE attempt a SET status = e.status FROM eval e WHERE a.pk1 = e.pk1 AND a.status <> e.status
    RETURNING a.gradebook_grade_pk1
  )
  UPDATE gradebook_grade g SET status = g.status WHERE g.pk1 IN (SELECT ch.gradebook_grade_pk1 FROM changed ch);

  WITH eval AS (
    SELECT x.pk1, CASE WHEN x.status IN (3, 6) THEN (CASE WHEN x.met THEN 6 ELSE 3 END)
                       ELSE (CASE WHEN x.met THEN 9 ELSE 8 END) END AS status
    FROM (SELECT ga.pk1, ga.status,
                 CASE WHEN bool_and(d.logical_and_ind = 'Y') THEN bool_and(coalesce(c.count, 0) >= d.trigger_count)
                      ELSE bool_or(coalesce(c.count, 0) >= d.trigger_count) END AS met
          FROM group_attempt ga
            JOIN interactive_count_col_def d ON d.gradebook_main_pk1 = ga.gradebook_main_pk1
            LEFT JOIN interactive_count c ON c.col_def_pk1 = d.pk1 AND c.group_attempt_pk1 = ga.pk1
          WHERE ga.gradebook_main_pk1 = gb_eval_activity_item.gradebook_main_pk1 AND ga.status IN (3, 6, 8, 9)
          GROUP BY ga.pk1, ga.status) x
  )
  UPDATE group_attempt ga SET status = e.status FROM eval e WHERE ga.pk1 = e.pk1 AND ga.status <> e.status;

  WITH changed AS (
    UPDATE attempt a SET status = ga.status
    FROM group_attempt ga
    WHERE a.group_attempt_pk1 = ga.pk1 AND ga.gradebook_main_pk1 = gb_eval_activity_item.gradebook_main_pk1
      AND ga.status IN (3, 6, 8, 9) AND a.status IS DISTINCT FROM ga.status
    RETURNING a.gradebook_grade_pk1
  )
  UPDATE gradebook_grade g SET status = g.status WHERE g.pk1 IN (SELECT ch.gradebook_grade_pk1 FROM changed ch);
END;
$$ LANGUAGE plpgsql
