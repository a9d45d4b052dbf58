-- Inserts a row of gradebook_main (insert procedure of its DbMaps: one parameter per INPUT column, any left out by a map
-- taking NULL; the version is set by the row version trigger); returns the new pk1.
CREATE OR REPLACE FUNCTION gradebook_main_cr(
  "crsmain_pk1" bigint DEFAULT NULL,
  "batch_uid" varchar DEFAULT NULL,
  "title" varchar DEFAULT NULL,
  "display_title" varchar DEFAULT NULL,
  "position" integer DEFAULT NULL,
  "deleted_ind" varchar DEFAULT NULL,
  "gradebook_translator_pk1" bigint DEFAULT NULL,
  "secondary_translator_pk1" bigint DEFAULT NULL,
  "version" numeric DEFAULT NULL,
  "possible" float8 DEFAULT NULL,
  "tool_computed_points" float8 DEFAULT NULL,
  "weight" float8 DEFAULT NULL,
  "scorable_ind" varchar DEFAULT NULL,
  "calculated_ind" varchar DEFAULT NULL,
  "aggregation_model" integer DEFAULT NULL,
  "hide_attempt_ind" varchar DEFAULT NULL,
  "visible_ind" varchar DEFAULT NULL,
  "visible_in_book_ind" varchar DEFAULT NULL,
  "visible_in_all_terms_ind" varchar DEFAULT NULL,
  "stat_visible_to_stu_ind" varchar DEFAULT NULL,
  "description" text DEFAULT NULL,
  "description_type" varchar DEFAULT NULL,
  "date_added" timestamp DEFAULT NULL,
  "date_modified" timestamp DEFAULT NULL,
  "due_date" timestamp DEFAULT NULL,
  "gradebook_type_pk1" bigint DEFAULT NULL,
  "linkrefid" varchar DEFAULT NULL,
  "ext_asmt_analysis_url" varchar DEFAULT NULL,
  "ext_atmpt_handler_url" varchar DEFAULT NULL,
  "score_provider_handle" varchar DEFAULT NULL,
  "course_contents_pk1" bigint DEFAULT NULL,
  "qti_asi_data_pk1" bigint DEFAULT NULL,
  "single_attempt_ind" varchar DEFAULT NULL,
  "user_created_ind" varchar DEFAULT NULL,
  "grading_term_pk1" bigint DEFAULT NULL,
  "limited_attendance_ind" varchar DEFAULT NULL,
  "multiple_attempts" integer DEFAULT NULL,
  "grading_decimal_places" integer DEFAULT NULL,
  "delegated_grading_ind" varchar DEFAULT NULL,
  "anonymous_grading_ind" varchar DEFAULT NULL,
  "anon_grading_release_date" timestamp DEFAULT NULL,
  "anon_grading_rel_crit" varchar DEFAULT NULL,
  "ignore_unscored_ind" varchar DEFAULT NULL,
  OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO gradebook_main (pk1, "crsmain_pk1", "batch_uid", "title", "display_title", "position", "deleted_ind", "gradebook_translator_pk1", "secondary_translator_pk1", "possible", "tool_computed_points", "weight", "scorable_ind", "calculated_ind", "aggregation_model", "hide_attempt_ind", "visible_ind", "visible_in_book_ind", "visible_in_all_terms_ind", "stat_visible_to_stu_ind", "description", "description_type", "date_added", "date_modified", "due_date", "gradebook_type_pk1", "linkrefid", "ext_asmt_analysis_url", "ext_atmpt_handler_url", "score_provider_handle", "course_contents_pk1", "qti_asi_data_pk1", "single_attempt_ind", "user_created_ind", "grading_term_pk1", "limited_attendance_ind", "multiple_attempts", "grading_decimal_places", "delegated_grading_ind", "anonymous_grading_ind", "anon_grading_release_date", "anon_grading_rel_crit", "ignore_unscored_ind")
  VALUES (nextval('gradebook_main_seq'), gradebook_main_cr."crsmain_pk1", gradebook_main_cr."batch_uid", gradebook_main_cr."title", gradebook_main_cr."display_title", gradebook_main_cr."position", gradebook_main_cr."deleted_ind", gradebook_main_cr."gradebook_translator_pk1", gradebook_main_cr."secondary_translator_pk1", gradebook_main_cr."possible", gradebook_main_cr."tool_computed_points", gradebook_main_cr."weight", gradebook_main_cr."scorable_ind", gradebook_main_cr."calculated_ind", gradebook_main_cr."aggregation_model", gradebook_main_cr."hide_attempt_ind", gradebook_main_cr."visible_ind", gradebook_main_cr."visible_in_book_ind", gradebook_main_cr."visible_in_all_terms_ind", gradebook_main_cr."stat_visible_to_stu_ind", gradebook_main_cr."description", gradebook_main_cr."description_type", coalesce(gradebook_main_cr."date_added", clock_timestamp()), coalesce(gradebook_main_cr."date_modified", clock_timestamp()), gradebook_main_cr."due_date", gradebook_main_cr."gradebook_type_pk1", gradebook_main_cr."linkrefid", gradebook_main_cr."ext_asmt_analysis_url", gradebook_main_cr."ext_atmpt_handler_url", gradebook_main_cr."score_provider_handle", gradebook_main_cr."course_contents_pk1", gradebook_main_cr."qti_asi_data_pk1", gradebook_main_cr."single_attempt_ind", gradebook_main_cr."user_created_ind", gradebook_main_cr."grading_term_pk1", gradebook_main_cr."limited_attendance_ind", gradebook_main_cr."multiple_attempts", gradebook_main_cr."grading_decimal_places", gradebook_main_cr."delegated_grading_ind", gradebook_main_cr."anonymous_grading_ind", gradebook_main_cr."anon_grading_release_date", gradebook_main_cr."anon_grading_rel_crit", gradebook_main_cr."ignore_unscored_ind")
  RETURNING gradebook_main.pk1 INTO gradebook_main_cr.pk1;
END;
$$ LANGUAGE plpgsql
