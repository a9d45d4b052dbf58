-- Writes a grade history row from the current state of a grade (pk1), such as an override.
-- Returns the time logged.
CREATE OR REPLACE FUNCTION gb2_grade_logger(pk1 bigint, modifier_pk1 bigint, modifier_ip varchar, event_key varchar,
                                            rubric_eval_pk1 bigint, opcode integer, OUT date_logged timestamp)
AS $$
BEGIN
  date_logged := now();
  INSERT INTO gradebook_log (pk1, gradebook_main_pk1, user_pk1, grade, numeric_grade, instructor_comments, notes_format_type,
                             for_student_comments, feedback_format_type, exempt_ind, modifier_pk1, modifier_ipaddress, event_key,
                             deletion_event_ind, date_logged)
  SELECT nextval('gradebook_log_seq'), g.gradebook_main_pk1, cu.users_pk1, g.manual_grade, g.manual_score, g.comments,
         g.notes_format_type, g.for_student_comments, g.feedback_format_type, g.exempt_ind, gb2_grade_logger.modifier_pk1,
         gb2_grade_logger.modifier_ip, gb2_grade_logger.event_key, CASE WHEN opcode & 2 = 2 THEN 'Y' ELSE 'N' END, date_logged
    FROM gradebook_grade g LEFT JOIN course_users cu ON cu.pk1 = g.course_users_pk1
   WHERE g.pk1 = gb2_grade_logger.pk1;
END;
$$ LANGUAGE plpgsql
