-- One row per attempt (and per delegated grader staged on it) with its column, category, member and group, for
-- the grading queue.
CREATE OR REPLACE VIEW gb2_attempt_user_vw AS
SELECT a.pk1, m.crsmain_pk1, m.pk1 AS item_pk1, a.pk1 AS attempt_pk1, a.group_attempt_pk1,
       m.gradebook_type_pk1 AS category_pk1, g.course_users_pk1 AS course_user_pk1, ga.groups_pk1 AS group_pk1,
       a.status AS attempt_status, a.attempt_date, m.due_date AS item_due_date, t.name AS category_name,
       ga.group_name, m.title AS item_name, m.score_provider_handle, m.ext_atmpt_handler_url,
       u.firstname, u.lastname, u.middlename, u.title, u.othername, u.suffix,
       (SELECT count(*) FROM attempt p WHERE p.gradebook_grade_pk1 = a.gradebook_grade_pk1
           AND (p.attempt_date < a.attempt_date OR (p.attempt_date = a.attempt_date AND p.pk1 <= a.pk1))) AS attempt_index,
       (SELECT count(*) FROM attempt q WHERE q.gradebook_grade_pk1 = a.gradebook_grade_pk1) AS attempt_qty,
       asg.grader_user_pk1, coalesce(m.anonymous_grading_ind, 'N') AS anonymous_ind,
       CASE WHEN a.reconciliation_mode IS NULL THEN 'N' ELSE 'Y' END AS reconciled_deleg_ind,
       coalesce(m.delegated_grading_ind, 'N') AS delegated_grading_ind, m.aggregation_model
  FROM attempt a
  JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
  JOIN gradebook_main m ON m.pk1 = g.gradebook_main_pk1
  JOIN course_users cu ON cu.pk1 = g.course_users_pk1
  JOIN users u ON u.pk1 = cu.users_pk1
  LEFT JOIN gradebook_type t ON t.pk1 = m.gradebook_type_pk1
  LEFT JOIN group_attempt ga ON ga.pk1 = a.group_attempt_pk1
  LEFT JOIN attempt_staged_grading asg ON asg.attempt_pk1 = a.pk1
