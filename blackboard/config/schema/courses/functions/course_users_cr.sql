-- Inserts a row of course_users (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION course_users_cr(
    "display_order" integer DEFAULT NULL,
    "users_pk1" bigint DEFAULT NULL,
    "crsmain_pk1" bigint DEFAULT NULL,
    "data_src_pk1" bigint DEFAULT NULL,
    "role" varchar DEFAULT NULL,
    "user_has_hidden_ind" varchar DEFAULT NULL,
    "due_date_exception" integer DEFAULT NULL,
    "link_name_1" varchar DEFAULT NULL,
    "link_url_1" text DEFAULT NULL,
    "link_desc_1" text DEFAULT NULL,
    "link_name_2" varchar DEFAULT NULL,
    "link_url_2" text DEFAULT NULL,
    "link_desc_2" text DEFAULT NULL,
    "link_name_3" varchar DEFAULT NULL,
    "link_url_3" text DEFAULT NULL,
    "link_desc_3" text DEFAULT NULL,
    "photo_link" varchar DEFAULT NULL,
    "intro" text DEFAULT NULL,
    "note" text DEFAULT NULL,
    "pinfo" text DEFAULT NULL,
    "cartridge_ind" varchar DEFAULT NULL,
    "available_ind" varchar DEFAULT NULL,
    "receive_email_ind" varchar DEFAULT NULL,
    "roster_ind" varchar DEFAULT NULL,
    "limited_grader_ind" varchar DEFAULT NULL,
    "row_status" integer DEFAULT NULL,
    "enrollment_date" timestamp DEFAULT NULL,
    "last_access_date" timestamp DEFAULT NULL,
    "child_crsmain_pk1" bigint DEFAULT NULL,
    "color_index" integer DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_users ("pk1", "display_order", "users_pk1", "crsmain_pk1", "data_src_pk1", "role", "user_has_hidden_ind", "due_date_exception", "link_name_1", "link_url_1", "link_desc_1", "link_name_2", "link_url_2", "link_desc_2", "link_name_3", "link_url_3", "link_desc_3", "photo_link", "intro", "note", "pinfo", "cartridge_ind", "available_ind", "receive_email_ind", "roster_ind", "limited_grader_ind", "row_status", "enrollment_date", "last_access_date", "child_crsmain_pk1", "color_index")
  VALUES (nextval('course_users_seq'), course_users_cr."display_order", course_users_cr."users_pk1", course_users_cr."crsmain_pk1", course_users_cr."data_src_pk1", course_users_cr."role", course_users_cr."user_has_hidden_ind", course_users_cr."due_date_exception", course_users_cr."link_name_1", course_users_cr."link_url_1", course_users_cr."link_desc_1", course_users_cr."link_name_2", course_users_cr."link_url_2", course_users_cr."link_desc_2", course_users_cr."link_name_3", course_users_cr."link_url_3", course_users_cr."link_desc_3", course_users_cr."photo_link", course_users_cr."intro", course_users_cr."note", course_users_cr."pinfo", course_users_cr."cartridge_ind", course_users_cr."available_ind", course_users_cr."receive_email_ind", course_users_cr."roster_ind", course_users_cr."limited_grader_ind", COALESCE(course_users_cr."row_status", 0), COALESCE(course_users_cr."enrollment_date", clock_timestamp()), course_users_cr."last_access_date", course_users_cr."child_crsmain_pk1", course_users_cr."color_index")
  RETURNING course_users.pk1 INTO course_users_cr.pk1;
END;
$$ LANGUAGE plpgsql
