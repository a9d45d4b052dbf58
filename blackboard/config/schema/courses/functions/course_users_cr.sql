-- Inserts a row of course_users (course_users).
CREATE OR REPLACE FUNCTION course_users_cr(
    "display_order" int DEFAULT NULL,
    "users_pk1" bigint DEFAULT NULL,
    "crsmain_pk1" bigint DEFAULT NULL,
    "data_src_pk1" bigint DEFAULT NULL,
    "role" text DEFAULT NULL,
    "user_has_hidden_ind" text DEFAULT NULL,
    "due_date_exception" int DEFAULT NULL,
    "photo_link" text DEFAULT NULL,
    "intro" text DEFAULT NULL,
    "note" text DEFAULT NULL,
    "pinfo" text DEFAULT NULL,
    "cartridge_ind" text DEFAULT NULL,
    "available_ind" text DEFAULT NULL,
    "receive_email_ind" text DEFAULT NULL,
    "roster_ind" text DEFAULT NULL,
    "limited_grader_ind" text DEFAULT NULL,
    "row_status" int DEFAULT NULL,
    "row_status_cache" int DEFAULT NULL,
    "row_status_crs_disable" int DEFAULT NULL,
    "enrollment_date" timestamp DEFAULT NULL,
    "last_access_date" timestamp DEFAULT NULL,
    "child_crsmain_pk1" bigint DEFAULT NULL,
    "color_index" int DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_users ("pk1", "display_order", "users_pk1", "crsmain_pk1", "data_src_pk1", "role", "user_has_hidden_ind", "due_date_exception", "photo_link", "intro", "note", "pinfo", "cartridge_ind", "available_ind", "receive_email_ind", "roster_ind", "limited_grader_ind", "row_status", "row_status_cache", "row_status_crs_disable", "enrollment_date", "last_access_date", "child_crsmain_pk1", "color_index")
  VALUES (nextval('course_users_seq'), course_users_cr."display_order", course_users_cr."users_pk1", course_users_cr."crsmain_pk1", course_users_cr."data_src_pk1", course_users_cr."role", course_users_cr."user_has_hidden_ind", course_users_cr."due_date_exception", course_users_cr."photo_link", course_users_cr."intro", course_users_cr."note", course_users_cr."pinfo", course_users_cr."cartridge_ind", course_users_cr."available_ind", course_users_cr."receive_email_ind", course_users_cr."roster_ind", course_users_cr."limited_grader_ind", COALESCE(course_users_cr."row_status", 0), course_users_cr."row_status_cache", course_users_cr."row_status_crs_disable", course_users_cr."enrollment_date", course_users_cr."last_access_date", course_users_cr."child_crsmain_pk1", course_users_cr."color_index")
  RETURNING course_users.pk1 INTO course_users_cr.pk1;
END;
$$ LANGUAGE plpgsql
