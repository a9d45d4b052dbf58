-- One row per grade with the attempt that counts for it: by the item's aggregation model
-- (1 last, 2 highest, 3 lowest, 4 first graded, 5 average of graded), else the last attempt.
CREATE OR REPLACE VIEW gb2_score_and_attempt_vw AS
SELECT g.pk1, m.crsmain_pk1 AS book_pk1, g.gradebook_main_pk1, m.grading_term_pk1, g.course_users_pk1,
       a.pk1 AS attempt_pk1, a.group_attempt_pk1,
       CASE WHEN g.manual_grade IS NOT NULL OR g.manual_score IS NOT NULL THEN 'Y' ELSE 'N' END AS override_ind,
       g.status, a.status AS attempt_status,
       CASE WHEN m.aggregation_model = 5 THEN g.average_score ELSE a.score END AS attempt_score,
       a.grade AS attempt_grade,
       (SELECT max(l.attempt_date) FROM attempt l WHERE l.gradebook_grade_pk1 = g.pk1) AS last_attempt_date,
       a.last_graded_date, g.last_override_date, g.manual_score, g.pending_manual_score, g.manual_grade,
       g.pending_manual_grade, g.version, g.comments, g.notes_format_type AS g_notes_format_type,
       a.comment_public_ind AS attempt_feedback_public_ind, a.instructor_comments AS attempt_feedback,
       a.feedback_format_type AS a_feedback_format_type, a.instructor_notes AS attempt_notes,
       a.notes_format_type AS a_notes_format_type, g.for_student_comments, g.feedback_format_type AS g_feedback_format_type,
       g.exempt_ind, g.excluded_ind, g.exempt_attempt_ind,
       (SELECT count(*) FROM attempt n WHERE n.gradebook_grade_pk1 = g.pk1) AS num_attempts,
       a.graded_anonymously_ind, a.show_staged_feedback, a.ready_to_post_ind, g.perf_code_pk1
  FROM gradebook_grade g
  JOIN gradebook_main m ON m.pk1 = g.gradebook_main_pk1
  LEFT JOIN attempt a ON a.pk1 = coalesce(CASE m.aggregation_model
                                            WHEN 2 THEN g.highest_attempt_pk1
                                            WHEN 3 THEN g.lowest_attempt_pk1
                                            WHEN 4 THEN g.first_graded_attempt_pk1
                                            ELSE g.last_graded_attempt_pk1 END, g.last_attempt_pk1)
