-- Writes a grade history row from the current state of an attempt (pk1), with the student's and the modifier's
-- names and the modifier's role in the course; opcode bit 2 marks a deletion. Returns the time logged.
CREATE OR REPLACE FUNCTION gb2_attempt_logger(pk1 bigint, modifier_pk1 bigint, modifier_ip varchar, event_key varchar,
                                              rubric_eval_pk1 bigint, opcode integer, OUT date_logged timestamp)
AS $$
BEGIN
  date_logged := now();
  INSERT INTO gradebook_log (pk1, attempt_pk1, gradebook_main_pk1, user_pk1, grade, numeric_grade, instructor_comments,
                             notes_format_type, for_student_comments, feedback_format_type, exempt_ind, graded_anonymously_ind,
                             attempt_creation, modifier_pk1, modifier_ipaddress, event_key, deletion_event_ind, date_logged,
                             username, firstname, lastname, middlename, othername, suffix, title, modifier_username,
                             modifier_firstname, modifier_lastname, modifier_role)
  SELECT nextval('gradebook_log_seq'), a.pk1, g.gradebook_main_pk1, cu.users_pk1, a.grade, a.score, a.instructor_notes,
         a.notes_format_type, a.instructor_comments, a.feedback_format_type, a.exempt_ind, a.graded_anonymously_ind,
         a.attempt_date, gb2_attempt_logger.modifier_pk1, gb2_attempt_logger.modifier_ip, gb2_attempt_logger.event_key,
         CASE WHEN opcode & 2 = 2 THEN 'Y' ELSE 'N' END, date_logged,
         u.user_id, u.firstname, u.lastname, u.middlename, u.othername, u.suffix, u.title, mu.user_id, mu.firstname,
         mu.lastname, mcu.role
    FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
    LEFT JOIN course_users cu ON cu.pk1 = g.course_users_pk1
    LEFT JOIN users u ON u.pk1 = cu.users_pk1
    LEFT JOIN users mu ON mu.pk1 = gb2_attempt_logger.modifier_pk1
    LEFT JOIN course_users mcu ON mcu.users_pk1 = gb2_attempt_logger.modifier_pk1 AND mcu.crsmain_pk1 = cu.crsmain_pk1
   WHERE a.pk1 = gb2_attempt_logger.pk1;
END;
$$ LANGUAGE plpgsql
