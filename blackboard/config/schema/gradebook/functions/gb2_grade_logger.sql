-- Writes a grade history row from the current state of a grade (pk1), such as an override, with the student's and
-- the modifier's names and the modifier's role in the course. Returns the time logged.
CREATE OR REPLACE FUNCTION gb2_grade_logger(pk1 bigint, modifier_pk1 bigint, modifier_ip varchar, event_key varchar,
                                            rubric_eval_pk1 bigint, opcode integer, OUT date_logged timestamp)
AS $$
BEGIN
  date_logged := now();
  INSERT INTO gradebook_log (pk1, gradebook_main_pk1, user_pk1, grade, numeric_grade, instructor_comments, notes_format_type,
                             for_student_comments, feedback_format_type, exempt_ind, modifier_pk1, modifier_ipaddress, event_key,
                             deletion_event_ind, date_logged, username, firstname, lastname, middlename, othername, suffix,
                             title, modifier_username, modifier_firstname, modifier_lastname, modifier_role)
  SELECT nextval('gradebook_log_seq'), g.gradebook_main_pk1, cu.users_pk1, g.manual_grade, g.manual_score, g.comments,
         g.notes_format_type, g.for_student_comments, g.feedback_format_type, g.exempt_ind, gb2_grade_logger.modifier_pk1,
         gb2_grade_logger.modifier_ip, gb2_grade_logger.event_key, CASE WHEN opcode & 2 = 2 THEN 'Y' ELSE 'N' END, date_logged,
         u.user_id, u.firstname, u.lastname, u.middlename, u.othername, u.suffix, u.title, mu.user_id, mu.firstname,
         mu.lastname, mcu.role
    FROM gradebook_grade g LEFT JOIN course_users cu ON cu.pk1 = g.course_users_pk1
    LEFT JOIN users u ON u.pk1 = cu.users_pk1
    LEFT JOIN users mu ON mu.pk1 = gb2_grade_logger.modifier_pk1
    LEFT JOIN course_users mcu ON mcu.users_pk1 = gb2_grade_logger.modifier_pk1 AND mcu.crsmain_pk1 = cu.crsmain_pk1
   WHERE g.pk1 = gb2_grade_logger.pk1;
END;
$$ LANGUAGE plpgsql
