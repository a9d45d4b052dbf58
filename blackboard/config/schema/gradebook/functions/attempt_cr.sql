-- Inserts a row of attempt (insert procedure of its DbMaps: one parameter per INPUT column, any left out by a map
-- taking NULL; the version is set by the row version trigger); returns the new pk1.
CREATE OR REPLACE FUNCTION attempt_cr(
  "grade" varchar DEFAULT NULL,
  "score" float8 DEFAULT NULL,
  "instructor_notes" text DEFAULT NULL,
  "notes_format_type" varchar DEFAULT NULL,
  "instructor_comments" text DEFAULT NULL,
  "feedback_format_type" varchar DEFAULT NULL,
  "date_added" timestamp DEFAULT NULL,
  "date_modified" timestamp DEFAULT NULL,
  "first_graded_date" timestamp DEFAULT NULL,
  "last_graded_date" timestamp DEFAULT NULL,
  "status" integer DEFAULT NULL,
  "graded_anonymously_ind" varchar DEFAULT NULL,
  "reconciliation_mode" varchar DEFAULT NULL,
  "gradebook_grade_pk1" bigint DEFAULT NULL,
  "comment_public_ind" varchar DEFAULT NULL,
  "attempt_date" timestamp DEFAULT NULL,
  "exempt_ind" varchar DEFAULT NULL,
  "group_attempt_pk1" bigint DEFAULT NULL,
  "student_comments" text DEFAULT NULL,
  "override_ind" varchar DEFAULT NULL,
  "student_submission" text DEFAULT NULL,
  "text_format_type" varchar DEFAULT NULL,
  "show_staged_feedback" varchar DEFAULT NULL,
  "expected_end_date" timestamp DEFAULT NULL,
  "ready_to_post_ind" varchar DEFAULT NULL,
  "qti_result_data_pk1" bigint DEFAULT NULL,
  "latest_ind" varchar DEFAULT NULL,
  "linkrefid" varchar DEFAULT NULL,
  OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO attempt (pk1, "grade", "score", "instructor_notes", "notes_format_type", "instructor_comments", "feedback_format_type", "date_added", "date_modified", "first_graded_date", "last_graded_date", "status", "graded_anonymously_ind", "reconciliation_mode", "gradebook_grade_pk1", "comment_public_ind", "attempt_date", "exempt_ind", "group_attempt_pk1", "student_comments", "override_ind", "student_submission", "text_format_type", "show_staged_feedback", "expected_end_date", "ready_to_post_ind", "qti_result_data_pk1", "latest_ind", "linkrefid")
  VALUES (nextval('attempt_seq'), attempt_cr."grade", attempt_cr."score", attempt_cr."instructor_notes", attempt_cr."notes_format_type", attempt_cr."instructor_comments", attempt_cr."feedback_format_type", coalesce(attempt_cr."date_added", clock_timestamp()), coalesce(attempt_cr."date_modified", clock_timestamp()), attempt_cr."first_graded_date", attempt_cr."last_graded_date", attempt_cr."status", attempt_cr."graded_anonymously_ind", attempt_cr."reconciliation_mode", attempt_cr."gradebook_grade_pk1", attempt_cr."comment_public_ind", attempt_cr."attempt_date", attempt_cr."exempt_ind", attempt_cr."group_attempt_pk1", attempt_cr."student_comments", attempt_cr."override_ind", attempt_cr."student_submission", attempt_cr."text_format_type", attempt_cr."show_staged_feedback", attempt_cr."expected_end_date", attempt_cr."ready_to_post_ind", attempt_cr."qti_result_data_pk1", attempt_cr."latest_ind", attempt_cr."linkrefid")
  RETURNING attempt.pk1 INTO attempt_cr.pk1;
END;
$$ LANGUAGE plpgsql
