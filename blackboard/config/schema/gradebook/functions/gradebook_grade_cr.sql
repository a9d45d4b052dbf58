-- Inserts a row of gradebook_grade (insert procedure of its DbMaps: one parameter per INPUT column, any left out by a map
-- taking NULL; the version is set by the row version trigger); returns the new pk1.
CREATE OR REPLACE FUNCTION gradebook_grade_cr(
  "gradebook_main_pk1" bigint DEFAULT NULL,
  "course_users_pk1" bigint DEFAULT NULL,
  "batch_uid" varchar DEFAULT NULL,
  "manual_grade" varchar DEFAULT NULL,
  "manual_score" float8 DEFAULT NULL,
  "last_override_date" timestamp DEFAULT NULL,
  "average_score" float8 DEFAULT NULL,
  "highest_attempt_pk1" bigint DEFAULT NULL,
  "lowest_attempt_pk1" bigint DEFAULT NULL,
  "last_attempt_pk1" bigint DEFAULT NULL,
  "first_attempt_pk1" bigint DEFAULT NULL,
  "last_graded_attempt_pk1" bigint DEFAULT NULL,
  "first_graded_attempt_pk1" bigint DEFAULT NULL,
  "exempt_attempt_ind" varchar DEFAULT NULL,
  "comments" text DEFAULT NULL,
  "notes_format_type" varchar DEFAULT NULL,
  "for_student_comments" text DEFAULT NULL,
  "feedback_format_type" varchar DEFAULT NULL,
  "status" integer DEFAULT NULL,
  "exempt_ind" varchar DEFAULT NULL,
  "excluded_ind" varchar DEFAULT NULL,
  "up_first_graded_attempt_pk1" bigint DEFAULT NULL,
  "up_last_graded_attempt_pk1" bigint DEFAULT NULL,
  "up_highest_attempt_pk1" bigint DEFAULT NULL,
  "up_lowest_attempt_pk1" bigint DEFAULT NULL,
  "up_average_score" float8 DEFAULT NULL,
  "pending_manual_grade" varchar DEFAULT NULL,
  "pending_manual_score" float8 DEFAULT NULL,
  "perf_code_pk1" bigint DEFAULT NULL,
  "version" numeric DEFAULT NULL,
  OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO gradebook_grade (pk1, "gradebook_main_pk1", "course_users_pk1", "batch_uid", "manual_grade", "manual_score", "last_override_date", "average_score", "highest_attempt_pk1", "lowest_attempt_pk1", "last_attempt_pk1", "first_attempt_pk1", "last_graded_attempt_pk1", "first_graded_attempt_pk1", "exempt_attempt_ind", "comments", "notes_format_type", "for_student_comments", "feedback_format_type", "status", "exempt_ind", "excluded_ind", "up_first_graded_attempt_pk1", "up_last_graded_attempt_pk1", "up_highest_attempt_pk1", "up_lowest_attempt_pk1", "up_average_score", "pending_manual_grade", "pending_manual_score", "perf_code_pk1")
  VALUES (nextval('gradebook_grade_seq'), gradebook_grade_cr."gradebook_main_pk1", gradebook_grade_cr."course_users_pk1", gradebook_grade_cr."batch_uid", gradebook_grade_cr."manual_grade", gradebook_grade_cr."manual_score", gradebook_grade_cr."last_override_date", gradebook_grade_cr."average_score", gradebook_grade_cr."highest_attempt_pk1", gradebook_grade_cr."lowest_attempt_pk1", gradebook_grade_cr."last_attempt_pk1", gradebook_grade_cr."first_attempt_pk1", gradebook_grade_cr."last_graded_attempt_pk1", gradebook_grade_cr."first_graded_attempt_pk1", gradebook_grade_cr."exempt_attempt_ind", gradebook_grade_cr."comments", gradebook_grade_cr."notes_format_type", gradebook_grade_cr."for_student_comments", gradebook_grade_cr."feedback_format_type", gradebook_grade_cr."status", gradebook_grade_cr."exempt_ind", gradebook_grade_cr."excluded_ind", gradebook_grade_cr."up_first_graded_attempt_pk1", gradebook_grade_cr."up_last_graded_attempt_pk1", gradebook_grade_cr."up_highest_attempt_pk1", gradebook_grade_cr."up_lowest_attempt_pk1", gradebook_grade_cr."up_average_score", gradebook_grade_cr."pending_manual_grade", gradebook_grade_cr."pending_manual_score", gradebook_grade_cr."perf_code_pk1")
  RETURNING gradebook_grade.pk1 INTO gradebook_grade_cr.pk1;
END;
$$ LANGUAGE plpgsql
