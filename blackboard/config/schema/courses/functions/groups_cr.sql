-- Inserts a row of groups (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
-- With with_forum 'Y' the group's discussion board (conference_main row of the group) is created with it.
CREATE OR REPLACE FUNCTION groups_cr(
    "crsmain_pk1" bigint DEFAULT NULL,
    "available_ind" varchar DEFAULT NULL,
    "group_name" varchar DEFAULT NULL,
    "group_desc" text DEFAULT NULL,
    "text_format_type" varchar DEFAULT NULL,
    "dtmodified" timestamp DEFAULT NULL,
    "set_pk1" bigint DEFAULT NULL,
    "set_ind" varchar DEFAULT NULL,
    "self_enroll_ind" varchar DEFAULT NULL,
    "show_self_enroll_ind" varchar DEFAULT NULL,
    "signup_ind" varchar DEFAULT NULL,
    "customize_ind" varchar DEFAULT NULL,
    "enroll_limit" integer DEFAULT NULL,
    "tab_pk1" bigint DEFAULT NULL,
    "allow_edit_to_group_ind" varchar DEFAULT NULL,
    "student_create_forum_ind" varchar DEFAULT NULL,
    "create_collab_recordings_ind" varchar DEFAULT NULL,
    "batch_uid" varchar DEFAULT NULL,
    "uuid" varchar DEFAULT NULL,
    "with_forum" varchar DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO groups ("pk1", "crsmain_pk1", "available_ind", "group_name", "group_desc", "text_format_type", "dtmodified", "set_pk1", "set_ind", "self_enroll_ind", "show_self_enroll_ind", "signup_ind", "customize_ind", "enroll_limit", "tab_pk1", "allow_edit_to_group_ind", "student_create_forum_ind", "create_collab_recordings_ind", "batch_uid", "uuid")
  VALUES (nextval('groups_seq'), groups_cr."crsmain_pk1", groups_cr."available_ind", groups_cr."group_name", groups_cr."group_desc", groups_cr."text_format_type", COALESCE(groups_cr."dtmodified", clock_timestamp()), groups_cr."set_pk1", groups_cr."set_ind", groups_cr."self_enroll_ind", groups_cr."show_self_enroll_ind", groups_cr."signup_ind", groups_cr."customize_ind", groups_cr."enroll_limit", groups_cr."tab_pk1", groups_cr."allow_edit_to_group_ind", groups_cr."student_create_forum_ind", groups_cr."create_collab_recordings_ind", groups_cr."batch_uid", groups_cr."uuid")
  RETURNING groups.pk1 INTO groups_cr.pk1;
  IF groups_cr."with_forum" = 'Y' THEN
    INSERT INTO conference_main (pk1, dtcreated, dtmodified, crsmain_pk1, groups_pk1, available_ind, name)
    VALUES (nextval('conference_main_seq'), clock_timestamp(), clock_timestamp(), groups_cr."crsmain_pk1", groups_cr.pk1, 'Y', groups_cr."group_name");
  END IF;
END;
$$ LANGUAGE plpgsql
