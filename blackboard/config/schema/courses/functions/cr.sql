-- Inserts of one row (InsertProcedureQuery calls <table>_cr with named parameters); returns the new pk1.
-- Inserts a row of course_main (course_main).
CREATE OR REPLACE FUNCTION course_main_cr(
    "buttonstyles_pk1" bigint DEFAULT NULL,
    "cartridge_pk1" bigint DEFAULT NULL,
    "classifications_pk1" bigint DEFAULT NULL,
    "data_src_pk1" bigint DEFAULT NULL,
    "course_name" text DEFAULT NULL,
    "course_id" text DEFAULT NULL,
    "course_desc" text DEFAULT NULL,
    "row_status" int DEFAULT NULL,
    "batch_uid" text DEFAULT NULL,
    "enroll_option" text DEFAULT NULL,
    "duration" text DEFAULT NULL,
    "pace" text DEFAULT NULL,
    "service_level" text DEFAULT NULL,
    "abs_limit" bigint DEFAULT NULL,
    "soft_limit" bigint DEFAULT NULL,
    "upload_limit" bigint DEFAULT NULL,
    "start_date" timestamp DEFAULT NULL,
    "end_date" timestamp DEFAULT NULL,
    "enroll_start_date" timestamp DEFAULT NULL,
    "enroll_end_date" timestamp DEFAULT NULL,
    "days_of_use" int DEFAULT NULL,
    "fee" float8 DEFAULT NULL,
    "enroll_access_code" text DEFAULT NULL,
    "banner_url" text DEFAULT NULL,
    "banner_alt" text DEFAULT NULL,
    "institution_name" text DEFAULT NULL,
    "locale" text DEFAULT NULL,
    "is_locale_enforced" text DEFAULT NULL,
    "navigation_style" text DEFAULT NULL,
    "textcolor" text DEFAULT NULL,
    "background_color" text DEFAULT NULL,
    "collapsible_ind" text DEFAULT NULL,
    "allow_guest_ind" text DEFAULT NULL,
    "catalog_ind" text DEFAULT NULL,
    "lockout_ind" text DEFAULT NULL,
    "desc_page_ind" text DEFAULT NULL,
    "available_ind" text DEFAULT NULL,
    "allow_observer_ind" text DEFAULT NULL,
    "default_content_view" text DEFAULT NULL,
    "asmt_upgrade_version" bigint DEFAULT NULL,
    "asmt_upgrade_flags" bigint DEFAULT NULL,
    "honor_term_avail_ind" text DEFAULT NULL,
    "course_theme_pk1" bigint DEFAULT NULL,
    "import_task_pk1" bigint DEFAULT NULL,
    "convert_task_pk1" bigint DEFAULT NULL,
    "uuid" text DEFAULT NULL,
    "copy_from_uuid" text DEFAULT NULL,
    "course_view_option" text DEFAULT NULL,
    "ultra_status" text DEFAULT NULL,
    "is_closed_ind" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_main ("pk1", "buttonstyles_pk1", "cartridge_pk1", "classifications_pk1", "data_src_pk1", "course_name", "course_id", "course_desc", "row_status", "batch_uid", "enroll_option", "duration", "pace", "service_level", "abs_limit", "soft_limit", "upload_limit", "start_date", "end_date", "enroll_start_date", "enroll_end_date", "days_of_use", "fee", "enroll_access_code", "banner_url", "banner_alt", "institution_name", "locale", "is_locale_enforced", "navigation_style", "textcolor", "background_color", "collapsible_ind", "allow_guest_ind", "catalog_ind", "lockout_ind", "desc_page_ind", "available_ind", "allow_observer_ind", "default_content_view", "asmt_upgrade_version", "asmt_upgrade_flags", "honor_term_avail_ind", "course_theme_pk1", "import_task_pk1", "convert_task_pk1", "uuid", "copy_from_uuid", "course_view_option", "ultra_status", "is_closed_ind")
  VALUES (nextval('course_main_seq'), course_main_cr."buttonstyles_pk1", course_main_cr."cartridge_pk1", course_main_cr."classifications_pk1", course_main_cr."data_src_pk1", course_main_cr."course_name", course_main_cr."course_id", course_main_cr."course_desc", COALESCE(course_main_cr."row_status", 0), course_main_cr."batch_uid", course_main_cr."enroll_option", course_main_cr."duration", course_main_cr."pace", course_main_cr."service_level", course_main_cr."abs_limit", course_main_cr."soft_limit", course_main_cr."upload_limit", course_main_cr."start_date", course_main_cr."end_date", course_main_cr."enroll_start_date", course_main_cr."enroll_end_date", course_main_cr."days_of_use", course_main_cr."fee", course_main_cr."enroll_access_code", course_main_cr."banner_url", course_main_cr."banner_alt", course_main_cr."institution_name", course_main_cr."locale", course_main_cr."is_locale_enforced", course_main_cr."navigation_style", course_main_cr."textcolor", course_main_cr."background_color", course_main_cr."collapsible_ind", course_main_cr."allow_guest_ind", course_main_cr."catalog_ind", course_main_cr."lockout_ind", course_main_cr."desc_page_ind", course_main_cr."available_ind", course_main_cr."allow_observer_ind", course_main_cr."default_content_view", course_main_cr."asmt_upgrade_version", course_main_cr."asmt_upgrade_flags", course_main_cr."honor_term_avail_ind", course_main_cr."course_theme_pk1", course_main_cr."import_task_pk1", course_main_cr."convert_task_pk1", course_main_cr."uuid", course_main_cr."copy_from_uuid", course_main_cr."course_view_option", course_main_cr."ultra_status", course_main_cr."is_closed_ind")
  RETURNING course_main.pk1 INTO course_main_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of course_course (course_course).
CREATE OR REPLACE FUNCTION course_course_cr(
    "crsmain_parent_pk1" bigint DEFAULT NULL,
    "crsmain_pk1" bigint DEFAULT NULL,
    "data_src_pk1" bigint DEFAULT NULL,
    "row_status" int DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_course ("pk1", "crsmain_parent_pk1", "crsmain_pk1", "data_src_pk1", "row_status")
  VALUES (nextval('course_course_seq'), course_course_cr."crsmain_parent_pk1", course_course_cr."crsmain_pk1", course_course_cr."data_src_pk1", COALESCE(course_course_cr."row_status", 0))
  RETURNING course_course.pk1 INTO course_course_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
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
/
-- Inserts a row of course_users_uid (course_users_uid).
CREATE OR REPLACE FUNCTION course_users_uid_cr(
    "course_users_pk1" bigint DEFAULT NULL,
    "batch_uid" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_users_uid ("pk1", "course_users_pk1", "batch_uid")
  VALUES (nextval('course_users_uid_seq'), course_users_uid_cr."course_users_pk1", course_users_uid_cr."batch_uid")
  RETURNING course_users_uid.pk1 INTO course_users_uid_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of enroll_request (enroll_request).
CREATE OR REPLACE FUNCTION enroll_request_cr(
    "crsmain_pk1" bigint DEFAULT NULL,
    "users_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO enroll_request ("pk1", "crsmain_pk1", "users_pk1")
  VALUES (nextval('enroll_request_seq'), enroll_request_cr."crsmain_pk1", enroll_request_cr."users_pk1")
  RETURNING enroll_request.pk1 INTO enroll_request_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of groups (groups).
CREATE OR REPLACE FUNCTION groups_cr(
    "crsmain_pk1" bigint DEFAULT NULL,
    "available_ind" text DEFAULT NULL,
    "group_name" text DEFAULT NULL,
    "group_desc" text DEFAULT NULL,
    "text_format_type" text DEFAULT NULL,
    "set_pk1" bigint DEFAULT NULL,
    "set_ind" text DEFAULT NULL,
    "self_enroll_ind" text DEFAULT NULL,
    "show_self_enroll_ind" text DEFAULT NULL,
    "signup_ind" text DEFAULT NULL,
    "customize_ind" text DEFAULT NULL,
    "enroll_limit" int DEFAULT NULL,
    "tab_pk1" bigint DEFAULT NULL,
    "allow_edit_to_group_ind" text DEFAULT NULL,
    "student_create_forum_ind" text DEFAULT NULL,
    "create_collab_recordings_ind" text DEFAULT NULL,
    "batch_uid" text DEFAULT NULL,
    "uuid" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO groups ("pk1", "crsmain_pk1", "available_ind", "group_name", "group_desc", "text_format_type", "set_pk1", "set_ind", "self_enroll_ind", "show_self_enroll_ind", "signup_ind", "customize_ind", "enroll_limit", "tab_pk1", "allow_edit_to_group_ind", "student_create_forum_ind", "create_collab_recordings_ind", "batch_uid", "uuid")
  VALUES (nextval('groups_seq'), groups_cr."crsmain_pk1", groups_cr."available_ind", groups_cr."group_name", groups_cr."group_desc", groups_cr."text_format_type", groups_cr."set_pk1", groups_cr."set_ind", groups_cr."self_enroll_ind", groups_cr."show_self_enroll_ind", groups_cr."signup_ind", groups_cr."customize_ind", groups_cr."enroll_limit", groups_cr."tab_pk1", groups_cr."allow_edit_to_group_ind", groups_cr."student_create_forum_ind", groups_cr."create_collab_recordings_ind", groups_cr."batch_uid", groups_cr."uuid")
  RETURNING groups.pk1 INTO groups_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of group_users (group_users).
CREATE OR REPLACE FUNCTION group_users_cr(
    "groups_pk1" bigint DEFAULT NULL,
    "course_users_pk1" bigint DEFAULT NULL,
    "group_role" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO group_users ("pk1", "groups_pk1", "course_users_pk1", "group_role")
  VALUES (nextval('group_users_seq'), group_users_cr."groups_pk1", group_users_cr."course_users_pk1", group_users_cr."group_role")
  RETURNING group_users.pk1 INTO group_users_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of group_tool (group_tool).
CREATE OR REPLACE FUNCTION group_tool_cr(
    "groups_pk1" bigint DEFAULT NULL,
    "application" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO group_tool ("pk1", "groups_pk1", "application")
  VALUES (nextval('group_tool_seq'), group_tool_cr."groups_pk1", group_tool_cr."application")
  RETURNING group_tool.pk1 INTO group_tool_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of group_signup_sheet (group_signup_sheet).
CREATE OR REPLACE FUNCTION group_signup_sheet_cr(
    "groups_pk1" bigint DEFAULT NULL,
    "name" text DEFAULT NULL,
    "description" text DEFAULT NULL,
    "description_format_type" text DEFAULT NULL,
    "show_members_ind" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO group_signup_sheet ("pk1", "groups_pk1", "name", "description", "description_format_type", "show_members_ind")
  VALUES (nextval('group_signup_sheet_seq'), group_signup_sheet_cr."groups_pk1", group_signup_sheet_cr."name", group_signup_sheet_cr."description", group_signup_sheet_cr."description_format_type", group_signup_sheet_cr."show_members_ind")
  RETURNING group_signup_sheet.pk1 INTO group_signup_sheet_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of course_contents (course_contents).
CREATE OR REPLACE FUNCTION course_contents_cr(
    "main_data" text DEFAULT NULL,
    "extended_data" text DEFAULT NULL,
    "cnthndlr_handle" text DEFAULT NULL,
    "crsmain_pk1" bigint DEFAULT NULL,
    "parent_pk1" bigint DEFAULT NULL,
    "copy_from_pk1" bigint DEFAULT NULL,
    "allow_guest_ind" text DEFAULT NULL,
    "allow_observer_ind" text DEFAULT NULL,
    "available_ind" text DEFAULT NULL,
    "is_group_content" text DEFAULT NULL,
    "describe_ind" text DEFAULT NULL,
    "folder_ind" text DEFAULT NULL,
    "cartridge_ind" text DEFAULT NULL,
    "lesson_ind" text DEFAULT NULL,
    "reviewable_ind" text DEFAULT NULL,
    "view_mode" text DEFAULT NULL,
    "sequential_ind" text DEFAULT NULL,
    "tracking_ind" text DEFAULT NULL,
    "new_window_ind" text DEFAULT NULL,
    "end_date" timestamp DEFAULT NULL,
    "start_date" timestamp DEFAULT NULL,
    "data_version" int DEFAULT NULL,
    "position" int DEFAULT NULL,
    "font_color" text DEFAULT NULL,
    "title" text DEFAULT NULL,
    "description" text DEFAULT NULL,
    "web_url" text DEFAULT NULL,
    "web_url_host" text DEFAULT NULL,
    "offline_name" text DEFAULT NULL,
    "offline_path" text DEFAULT NULL,
    "link_ref" text DEFAULT NULL,
    "sample_content_ind" text DEFAULT NULL,
    "partially_visible_ind" text DEFAULT NULL,
    "text_format_type" text DEFAULT NULL,
    "content_type" text DEFAULT NULL,
    "folder_type" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_contents ("pk1", "main_data", "extended_data", "cnthndlr_handle", "crsmain_pk1", "parent_pk1", "copy_from_pk1", "allow_guest_ind", "allow_observer_ind", "available_ind", "is_group_content", "describe_ind", "folder_ind", "cartridge_ind", "lesson_ind", "reviewable_ind", "view_mode", "sequential_ind", "tracking_ind", "new_window_ind", "end_date", "start_date", "data_version", "position", "font_color", "title", "description", "web_url", "web_url_host", "offline_name", "offline_path", "link_ref", "sample_content_ind", "partially_visible_ind", "text_format_type", "content_type", "folder_type")
  VALUES (nextval('course_contents_seq'), course_contents_cr."main_data", course_contents_cr."extended_data", course_contents_cr."cnthndlr_handle", course_contents_cr."crsmain_pk1", course_contents_cr."parent_pk1", course_contents_cr."copy_from_pk1", course_contents_cr."allow_guest_ind", course_contents_cr."allow_observer_ind", course_contents_cr."available_ind", course_contents_cr."is_group_content", course_contents_cr."describe_ind", course_contents_cr."folder_ind", course_contents_cr."cartridge_ind", course_contents_cr."lesson_ind", course_contents_cr."reviewable_ind", course_contents_cr."view_mode", course_contents_cr."sequential_ind", course_contents_cr."tracking_ind", course_contents_cr."new_window_ind", course_contents_cr."end_date", course_contents_cr."start_date", course_contents_cr."data_version", course_contents_cr."position", course_contents_cr."font_color", course_contents_cr."title", course_contents_cr."description", course_contents_cr."web_url", course_contents_cr."web_url_host", course_contents_cr."offline_name", course_contents_cr."offline_path", course_contents_cr."link_ref", course_contents_cr."sample_content_ind", course_contents_cr."partially_visible_ind", course_contents_cr."text_format_type", course_contents_cr."content_type", course_contents_cr."folder_type")
  RETURNING course_contents.pk1 INTO course_contents_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of files (files).
CREATE OR REPLACE FUNCTION files_cr(
    "recycled" text DEFAULT NULL,
    "file_size" bigint DEFAULT NULL,
    "file_name" text DEFAULT NULL,
    "link_name" text DEFAULT NULL,
    "file_action" text DEFAULT NULL,
    "storage_type" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO files ("pk1", "recycled", "file_size", "file_name", "link_name", "file_action", "storage_type")
  VALUES (nextval('files_seq'), files_cr."recycled", files_cr."file_size", files_cr."file_name", files_cr."link_name", files_cr."file_action", files_cr."storage_type")
  RETURNING files.pk1 INTO files_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of course_contents_files (course_contents_files).
CREATE OR REPLACE FUNCTION course_contents_files_cr(
    "files_pk1" bigint DEFAULT NULL,
    "course_contents_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_contents_files ("pk1", "files_pk1", "course_contents_pk1")
  VALUES (nextval('course_contents_files_seq'), course_contents_files_cr."files_pk1", course_contents_files_cr."course_contents_pk1")
  RETURNING course_contents_files.pk1 INTO course_contents_files_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of link (link).
CREATE OR REPLACE FUNCTION link_cr(
    "title" text DEFAULT NULL,
    "available_ind" text DEFAULT NULL,
    "announcements_pk1" bigint DEFAULT NULL,
    "course_toc_pk1" bigint DEFAULT NULL,
    "course_contents_pk1" bigint DEFAULT NULL,
    "link_source_table" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO link ("pk1", "title", "available_ind", "announcements_pk1", "course_toc_pk1", "course_contents_pk1", "link_source_table")
  VALUES (nextval('link_seq'), link_cr."title", link_cr."available_ind", link_cr."announcements_pk1", link_cr."course_toc_pk1", link_cr."course_contents_pk1", link_cr."link_source_table")
  RETURNING link.pk1 INTO link_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of staffinformation (staffinformation).
CREATE OR REPLACE FUNCTION staffinformation_cr(
    "crsmain_pk1" bigint DEFAULT NULL,
    "parent_pk1" bigint DEFAULT NULL,
    "available_ind" text DEFAULT NULL,
    "folder_ind" text DEFAULT NULL,
    "position" int DEFAULT NULL,
    "font_color" text DEFAULT NULL,
    "title" text DEFAULT NULL,
    "phone" text DEFAULT NULL,
    "sirtitle" text DEFAULT NULL,
    "first_name" text DEFAULT NULL,
    "last_name" text DEFAULT NULL,
    "email" text DEFAULT NULL,
    "office_hours" text DEFAULT NULL,
    "office_address" text DEFAULT NULL,
    "image" text DEFAULT NULL,
    "homepage_url" text DEFAULT NULL,
    "biography" text DEFAULT NULL,
    "text_format_type" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO staffinformation ("pk1", "crsmain_pk1", "parent_pk1", "available_ind", "folder_ind", "position", "font_color", "title", "phone", "sirtitle", "first_name", "last_name", "email", "office_hours", "office_address", "image", "homepage_url", "biography", "text_format_type")
  VALUES (nextval('staffinformation_seq'), staffinformation_cr."crsmain_pk1", staffinformation_cr."parent_pk1", staffinformation_cr."available_ind", staffinformation_cr."folder_ind", staffinformation_cr."position", staffinformation_cr."font_color", staffinformation_cr."title", staffinformation_cr."phone", staffinformation_cr."sirtitle", staffinformation_cr."first_name", staffinformation_cr."last_name", staffinformation_cr."email", staffinformation_cr."office_hours", staffinformation_cr."office_address", staffinformation_cr."image", staffinformation_cr."homepage_url", staffinformation_cr."biography", staffinformation_cr."text_format_type")
  RETURNING staffinformation.pk1 INTO staffinformation_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of course_content_users (course_content_users).
CREATE OR REPLACE FUNCTION course_content_users_cr(
    "content_pk1" bigint DEFAULT NULL,
    "course_users_pk1" bigint DEFAULT NULL,
    "hidden_ind" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_content_users ("pk1", "content_pk1", "course_users_pk1", "hidden_ind")
  VALUES (nextval('course_content_users_seq'), course_content_users_cr."content_pk1", course_content_users_cr."course_users_pk1", course_content_users_cr."hidden_ind")
  RETURNING course_content_users.pk1 INTO course_content_users_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of course_content_group (course_content_group).
CREATE OR REPLACE FUNCTION course_content_group_cr(
    "course_contents_pk1" bigint DEFAULT NULL,
    "groups_pk1" bigint DEFAULT NULL,
    "group_name" text DEFAULT NULL,
    "group_position" int DEFAULT NULL,
    "assigned_ind" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_content_group ("pk1", "course_contents_pk1", "groups_pk1", "group_name", "group_position", "assigned_ind")
  VALUES (nextval('course_content_group_seq'), course_content_group_cr."course_contents_pk1", course_content_group_cr."groups_pk1", course_content_group_cr."group_name", course_content_group_cr."group_position", course_content_group_cr."assigned_ind")
  RETURNING course_content_group.pk1 INTO course_content_group_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of avl_rule (avl_rule).
CREATE OR REPLACE FUNCTION avl_rule_cr(
    "title" text DEFAULT NULL,
    "course_contents_pk1" bigint DEFAULT NULL,
    "rule_type" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO avl_rule ("pk1", "title", "course_contents_pk1", "rule_type")
  VALUES (nextval('avl_rule_seq'), avl_rule_cr."title", avl_rule_cr."course_contents_pk1", avl_rule_cr."rule_type")
  RETURNING avl_rule.pk1 INTO avl_rule_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of avl_crit (avl_crit).
CREATE OR REPLACE FUNCTION avl_crit_cr(
    "start_date" timestamp DEFAULT NULL,
    "end_date" timestamp DEFAULT NULL,
    "max_score" float8 DEFAULT NULL,
    "min_score" float8 DEFAULT NULL,
    "avl_rule_pk1" bigint DEFAULT NULL,
    "reviewed_content_pk1" bigint DEFAULT NULL,
    "gradebook_main_pk1" bigint DEFAULT NULL,
    "negate_ind" text DEFAULT NULL,
    "crit_type" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO avl_crit ("pk1", "start_date", "end_date", "max_score", "min_score", "avl_rule_pk1", "reviewed_content_pk1", "gradebook_main_pk1", "negate_ind", "crit_type")
  VALUES (nextval('avl_crit_seq'), avl_crit_cr."start_date", avl_crit_cr."end_date", avl_crit_cr."max_score", avl_crit_cr."min_score", avl_crit_cr."avl_rule_pk1", avl_crit_cr."reviewed_content_pk1", avl_crit_cr."gradebook_main_pk1", avl_crit_cr."negate_ind", avl_crit_cr."crit_type")
  RETURNING avl_crit.pk1 INTO avl_crit_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of avl_acl_user (avl_acl_user).
CREATE OR REPLACE FUNCTION avl_acl_user_cr(
    "avl_crit_pk1" bigint DEFAULT NULL,
    "users_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO avl_acl_user ("pk1", "avl_crit_pk1", "users_pk1")
  VALUES (nextval('avl_acl_user_seq'), avl_acl_user_cr."avl_crit_pk1", avl_acl_user_cr."users_pk1")
  RETURNING avl_acl_user.pk1 INTO avl_acl_user_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of avl_acl_group (avl_acl_group).
CREATE OR REPLACE FUNCTION avl_acl_group_cr(
    "avl_crit_pk1" bigint DEFAULT NULL,
    "groups_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO avl_acl_group ("pk1", "avl_crit_pk1", "groups_pk1")
  VALUES (nextval('avl_acl_group_seq'), avl_acl_group_cr."avl_crit_pk1", avl_acl_group_cr."groups_pk1")
  RETURNING avl_acl_group.pk1 INTO avl_acl_group_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of avl_acl_role (avl_acl_role).
CREATE OR REPLACE FUNCTION avl_acl_role_cr(
    "avl_crit_pk1" bigint DEFAULT NULL,
    "institution_roles_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO avl_acl_role ("pk1", "avl_crit_pk1", "institution_roles_pk1")
  VALUES (nextval('avl_acl_role_seq'), avl_acl_role_cr."avl_crit_pk1", avl_acl_role_cr."institution_roles_pk1")
  RETURNING avl_acl_role.pk1 INTO avl_acl_role_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of course_toc (course_toc).
CREATE OR REPLACE FUNCTION course_toc_cr(
    "crsmain_pk1" bigint DEFAULT NULL,
    "course_contents_pk1" bigint DEFAULT NULL,
    "label" text DEFAULT NULL,
    "href" text DEFAULT NULL,
    "target_type" text DEFAULT NULL,
    "position" int DEFAULT NULL,
    "launch_ind" text DEFAULT NULL,
    "enabled_ind" text DEFAULT NULL,
    "entry_point_ind" text DEFAULT NULL,
    "allow_observer_ind" text DEFAULT NULL,
    "internal_handle" text DEFAULT NULL,
    "allow_guest_ind" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_toc ("pk1", "crsmain_pk1", "course_contents_pk1", "label", "href", "target_type", "position", "launch_ind", "enabled_ind", "entry_point_ind", "allow_observer_ind", "internal_handle", "allow_guest_ind")
  VALUES (nextval('course_toc_seq'), course_toc_cr."crsmain_pk1", course_toc_cr."course_contents_pk1", course_toc_cr."label", course_toc_cr."href", course_toc_cr."target_type", course_toc_cr."position", course_toc_cr."launch_ind", course_toc_cr."enabled_ind", course_toc_cr."entry_point_ind", course_toc_cr."allow_observer_ind", course_toc_cr."internal_handle", course_toc_cr."allow_guest_ind")
  RETURNING course_toc.pk1 INTO course_toc_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of navigation_item (navigation_item).
CREATE OR REPLACE FUNCTION navigation_item_cr(
    "application" text DEFAULT NULL,
    "description" text DEFAULT NULL,
    "entitlement_uid" text DEFAULT NULL,
    "family" text DEFAULT NULL,
    "href" text DEFAULT NULL,
    "internal_handle" text DEFAULT NULL,
    "enabled_mask" int DEFAULT NULL,
    "label" text DEFAULT NULL,
    "launch_ind" text DEFAULT NULL,
    "position" int DEFAULT NULL,
    "redirect_url" text DEFAULT NULL,
    "src" text DEFAULT NULL,
    "sub_group" text DEFAULT NULL,
    "user_label" text DEFAULT NULL,
    "visible_ind" text DEFAULT NULL,
    "component_type" text DEFAULT NULL,
    "navigation_type" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO navigation_item ("pk1", "application", "description", "entitlement_uid", "family", "href", "internal_handle", "enabled_mask", "label", "launch_ind", "position", "redirect_url", "src", "sub_group", "user_label", "visible_ind", "component_type", "navigation_type")
  VALUES (nextval('navigation_item_seq'), navigation_item_cr."application", navigation_item_cr."description", navigation_item_cr."entitlement_uid", navigation_item_cr."family", navigation_item_cr."href", navigation_item_cr."internal_handle", navigation_item_cr."enabled_mask", navigation_item_cr."label", navigation_item_cr."launch_ind", navigation_item_cr."position", navigation_item_cr."redirect_url", navigation_item_cr."src", navigation_item_cr."sub_group", navigation_item_cr."user_label", navigation_item_cr."visible_ind", navigation_item_cr."component_type", navigation_item_cr."navigation_type")
  RETURNING navigation_item.pk1 INTO navigation_item_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of application (application).
CREATE OR REPLACE FUNCTION application_cr(
    "plugins_pk1" bigint DEFAULT NULL,
    "proxy_tools_pk1" bigint DEFAULT NULL,
    "blti_placement_pk1" bigint DEFAULT NULL,
    "allow_guest_mask" int DEFAULT NULL,
    "allow_observer_mask" int DEFAULT NULL,
    "application" text DEFAULT NULL,
    "can_allow_guest_ind" text DEFAULT NULL,
    "can_allow_observer_ind" text DEFAULT NULL,
    "can_relabel_ind" text DEFAULT NULL,
    "can_configure_ind" text DEFAULT NULL,
    "configure_url" text DEFAULT NULL,
    "description" text DEFAULT NULL,
    "enabled_mask" int DEFAULT NULL,
    "relabel_ind" text DEFAULT NULL,
    "label" text DEFAULT NULL,
    "large_icon" text DEFAULT NULL,
    "name" text DEFAULT NULL,
    "small_icon" text DEFAULT NULL,
    "tree_icon" text DEFAULT NULL,
    "system_tool_ind" text DEFAULT NULL,
    "course_tool_ind" text DEFAULT NULL,
    "org_tool_ind" text DEFAULT NULL,
    "group_tool_ind" text DEFAULT NULL,
    "course_enabled_state" text DEFAULT NULL,
    "org_enabled_state" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO application ("pk1", "plugins_pk1", "proxy_tools_pk1", "blti_placement_pk1", "allow_guest_mask", "allow_observer_mask", "application", "can_allow_guest_ind", "can_allow_observer_ind", "can_relabel_ind", "can_configure_ind", "configure_url", "description", "enabled_mask", "relabel_ind", "label", "large_icon", "name", "small_icon", "tree_icon", "system_tool_ind", "course_tool_ind", "org_tool_ind", "group_tool_ind", "course_enabled_state", "org_enabled_state")
  VALUES (nextval('application_seq'), application_cr."plugins_pk1", application_cr."proxy_tools_pk1", application_cr."blti_placement_pk1", application_cr."allow_guest_mask", application_cr."allow_observer_mask", application_cr."application", application_cr."can_allow_guest_ind", application_cr."can_allow_observer_ind", application_cr."can_relabel_ind", application_cr."can_configure_ind", application_cr."configure_url", application_cr."description", application_cr."enabled_mask", application_cr."relabel_ind", application_cr."label", application_cr."large_icon", application_cr."name", application_cr."small_icon", application_cr."tree_icon", application_cr."system_tool_ind", application_cr."course_tool_ind", application_cr."org_tool_ind", application_cr."group_tool_ind", application_cr."course_enabled_state", application_cr."org_enabled_state")
  RETURNING application.pk1 INTO application_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of course_application (course_application).
CREATE OR REPLACE FUNCTION course_application_cr(
    "crsmain_pk1" bigint DEFAULT NULL,
    "application" text DEFAULT NULL,
    "label" text DEFAULT NULL,
    "allow_observer_ind" text DEFAULT NULL,
    "allow_guest_ind" text DEFAULT NULL,
    "enable_ind" text DEFAULT NULL,
    "visible_ind" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_application ("pk1", "crsmain_pk1", "application", "label", "allow_observer_ind", "allow_guest_ind", "enable_ind", "visible_ind")
  VALUES (nextval('course_application_seq'), course_application_cr."crsmain_pk1", course_application_cr."application", course_application_cr."label", course_application_cr."allow_observer_ind", course_application_cr."allow_guest_ind", course_application_cr."enable_ind", course_application_cr."visible_ind")
  RETURNING course_application.pk1 INTO course_application_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of tab (tab).
CREATE OR REPLACE FUNCTION tab_cr(
    "allow_delete" text DEFAULT NULL,
    "allow_disable" text DEFAULT NULL,
    "enabled_ind" text DEFAULT NULL,
    "label" text DEFAULT NULL,
    "internal_handle" text DEFAULT NULL,
    "position" int DEFAULT NULL,
    "url" text DEFAULT NULL,
    "restrict_to_roles" text DEFAULT NULL,
    "links_avl_ind" text DEFAULT NULL,
    "search_avl_ind" text DEFAULT NULL,
    "sponsors_avl_ind" text DEFAULT NULL,
    "tools_avl_ind" text DEFAULT NULL,
    "links_label" text DEFAULT NULL,
    "search_label" text DEFAULT NULL,
    "sponsors_label" text DEFAULT NULL,
    "tools_label" text DEFAULT NULL,
    "short_name" text DEFAULT NULL,
    "ext_ref" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO tab ("pk1", "allow_delete", "allow_disable", "enabled_ind", "label", "internal_handle", "position", "url", "restrict_to_roles", "links_avl_ind", "search_avl_ind", "sponsors_avl_ind", "tools_avl_ind", "links_label", "search_label", "sponsors_label", "tools_label", "short_name", "ext_ref")
  VALUES (nextval('tab_seq'), tab_cr."allow_delete", tab_cr."allow_disable", tab_cr."enabled_ind", tab_cr."label", tab_cr."internal_handle", tab_cr."position", tab_cr."url", tab_cr."restrict_to_roles", tab_cr."links_avl_ind", tab_cr."search_avl_ind", tab_cr."sponsors_avl_ind", tab_cr."tools_avl_ind", tab_cr."links_label", tab_cr."search_label", tab_cr."sponsors_label", tab_cr."tools_label", tab_cr."short_name", tab_cr."ext_ref")
  RETURNING tab.pk1 INTO tab_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of term (term).
CREATE OR REPLACE FUNCTION term_cr(
    "name" text DEFAULT NULL,
    "description" text DEFAULT NULL,
    "description_format_type" text DEFAULT NULL,
    "sourcedid_source" text DEFAULT NULL,
    "sourcedid_id" text DEFAULT NULL,
    "data_src_pk1" bigint DEFAULT NULL,
    "duration" text DEFAULT NULL,
    "start_date" timestamp DEFAULT NULL,
    "end_date" timestamp DEFAULT NULL,
    "days_of_use" int DEFAULT NULL,
    "row_status" int DEFAULT NULL,
    "available_ind" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO term ("pk1", "name", "description", "description_format_type", "sourcedid_source", "sourcedid_id", "data_src_pk1", "duration", "start_date", "end_date", "days_of_use", "row_status", "available_ind")
  VALUES (nextval('term_seq'), term_cr."name", term_cr."description", term_cr."description_format_type", term_cr."sourcedid_source", term_cr."sourcedid_id", term_cr."data_src_pk1", term_cr."duration", term_cr."start_date", term_cr."end_date", term_cr."days_of_use", COALESCE(term_cr."row_status", 0), term_cr."available_ind")
  RETURNING term.pk1 INTO term_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of course_term (course_term).
CREATE OR REPLACE FUNCTION course_term_cr(
    "term_pk1" bigint DEFAULT NULL,
    "crsmain_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_term ("pk1", "term_pk1", "crsmain_pk1")
  VALUES (nextval('course_term_seq'), course_term_cr."term_pk1", course_term_cr."crsmain_pk1")
  RETURNING course_term.pk1 INTO course_term_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of gateway_categories (gateway_categories).
CREATE OR REPLACE FUNCTION gateway_categories_cr(
    "gatewaycat_pk1" bigint DEFAULT NULL,
    "data_src_pk1" bigint DEFAULT NULL,
    "batch_uid" text DEFAULT NULL,
    "title" text DEFAULT NULL,
    "description" text DEFAULT NULL,
    "row_status" int DEFAULT NULL,
    "frontpage_ind" text DEFAULT NULL,
    "available_ind" text DEFAULT NULL,
    "restrict_ind" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO gateway_categories ("pk1", "gatewaycat_pk1", "data_src_pk1", "batch_uid", "title", "description", "row_status", "frontpage_ind", "available_ind", "restrict_ind")
  VALUES (nextval('gateway_categories_seq'), gateway_categories_cr."gatewaycat_pk1", gateway_categories_cr."data_src_pk1", gateway_categories_cr."batch_uid", gateway_categories_cr."title", gateway_categories_cr."description", COALESCE(gateway_categories_cr."row_status", 0), gateway_categories_cr."frontpage_ind", gateway_categories_cr."available_ind", gateway_categories_cr."restrict_ind")
  RETURNING gateway_categories.pk1 INTO gateway_categories_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of gateway_course_categories (gateway_course_categories).
CREATE OR REPLACE FUNCTION gateway_course_categories_cr(
    "gatewaycat_pk1" bigint DEFAULT NULL,
    "crsmain_pk1" bigint DEFAULT NULL,
    "data_src_pk1" bigint DEFAULT NULL,
    "available_ind" text DEFAULT NULL,
    "row_status" int DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO gateway_course_categories ("pk1", "gatewaycat_pk1", "crsmain_pk1", "data_src_pk1", "available_ind", "row_status")
  VALUES (nextval('gateway_course_categories_seq'), gateway_course_categories_cr."gatewaycat_pk1", gateway_course_categories_cr."crsmain_pk1", gateway_course_categories_cr."data_src_pk1", gateway_course_categories_cr."available_ind", COALESCE(gateway_course_categories_cr."row_status", 0))
  RETURNING gateway_course_categories.pk1 INTO gateway_course_categories_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of gateway_course_categories_uid (gateway_course_categories_uid).
CREATE OR REPLACE FUNCTION gateway_course_categories_uid_cr(
    "membership_pk1" bigint DEFAULT NULL,
    "batch_uid" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO gateway_course_categories_uid ("pk1", "membership_pk1", "batch_uid")
  VALUES (nextval('gateway_course_categories_uid_seq'), gateway_course_categories_uid_cr."membership_pk1", gateway_course_categories_uid_cr."batch_uid")
  RETURNING gateway_course_categories_uid.pk1 INTO gateway_course_categories_uid_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of community_categories (community_categories).
CREATE OR REPLACE FUNCTION community_categories_cr(
    "batch_uid" text DEFAULT NULL,
    "title" text DEFAULT NULL,
    "row_status" int DEFAULT NULL,
    "frontpage_ind" text DEFAULT NULL,
    "available_ind" text DEFAULT NULL,
    "data_src_pk1" bigint DEFAULT NULL,
    "commcat_pk1" bigint DEFAULT NULL,
    "description" text DEFAULT NULL,
    "restrict_ind" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO community_categories ("pk1", "batch_uid", "title", "row_status", "frontpage_ind", "available_ind", "data_src_pk1", "commcat_pk1", "description", "restrict_ind")
  VALUES (nextval('community_categories_seq'), community_categories_cr."batch_uid", community_categories_cr."title", COALESCE(community_categories_cr."row_status", 0), community_categories_cr."frontpage_ind", community_categories_cr."available_ind", community_categories_cr."data_src_pk1", community_categories_cr."commcat_pk1", community_categories_cr."description", community_categories_cr."restrict_ind")
  RETURNING community_categories.pk1 INTO community_categories_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of community_course_categories (community_course_categories).
CREATE OR REPLACE FUNCTION community_course_categories_cr(
    "commcat_pk1" bigint DEFAULT NULL,
    "crsmain_pk1" bigint DEFAULT NULL,
    "data_src_pk1" bigint DEFAULT NULL,
    "available_ind" text DEFAULT NULL,
    "row_status" int DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO community_course_categories ("pk1", "commcat_pk1", "crsmain_pk1", "data_src_pk1", "available_ind", "row_status")
  VALUES (nextval('community_course_categories_seq'), community_course_categories_cr."commcat_pk1", community_course_categories_cr."crsmain_pk1", community_course_categories_cr."data_src_pk1", community_course_categories_cr."available_ind", COALESCE(community_course_categories_cr."row_status", 0))
  RETURNING community_course_categories.pk1 INTO community_course_categories_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of community_course_categories_uid (community_course_categories_uid).
CREATE OR REPLACE FUNCTION community_course_categories_uid_cr(
    "membership_pk1" bigint DEFAULT NULL,
    "batch_uid" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO community_course_categories_uid ("pk1", "membership_pk1", "batch_uid")
  VALUES (nextval('community_course_categories_uid_seq'), community_course_categories_uid_cr."membership_pk1", community_course_categories_uid_cr."batch_uid")
  RETURNING community_course_categories_uid.pk1 INTO community_course_categories_uid_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of attribute_definition (attribute_definition).
CREATE OR REPLACE FUNCTION attribute_definition_cr(
    "name" text DEFAULT NULL,
    "description" text DEFAULT NULL,
    "label" text DEFAULT NULL,
    "table_name" text DEFAULT NULL,
    "column_name" text DEFAULT NULL,
    "column_name_2" text DEFAULT NULL,
    "column_name_3" text DEFAULT NULL,
    "attribute_def_type" text DEFAULT NULL,
    "is_external" text DEFAULT NULL,
    "is_secure" text DEFAULT NULL,
    "is_securable" text DEFAULT NULL,
    "user_visible_ind" text DEFAULT NULL,
    "writable_ind" text DEFAULT NULL,
    "is_system_required" text DEFAULT NULL,
    "entity_datatype" text DEFAULT NULL,
    "value_type" text DEFAULT NULL,
    "status" text DEFAULT NULL,
    "enum_attribute_type_pk1" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO attribute_definition ("pk1", "name", "description", "label", "table_name", "column_name", "column_name_2", "column_name_3", "attribute_def_type", "is_external", "is_secure", "is_securable", "user_visible_ind", "writable_ind", "is_system_required", "entity_datatype", "value_type", "status", "enum_attribute_type_pk1")
  VALUES (nextval('attribute_definition_seq'), attribute_definition_cr."name", attribute_definition_cr."description", attribute_definition_cr."label", attribute_definition_cr."table_name", attribute_definition_cr."column_name", attribute_definition_cr."column_name_2", attribute_definition_cr."column_name_3", attribute_definition_cr."attribute_def_type", attribute_definition_cr."is_external", attribute_definition_cr."is_secure", attribute_definition_cr."is_securable", attribute_definition_cr."user_visible_ind", attribute_definition_cr."writable_ind", attribute_definition_cr."is_system_required", attribute_definition_cr."entity_datatype", attribute_definition_cr."value_type", attribute_definition_cr."status", attribute_definition_cr."enum_attribute_type_pk1")
  RETURNING attribute_definition.pk1 INTO attribute_definition_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of course_size (course_size).
CREATE OR REPLACE FUNCTION course_size_cr(
    "crsmain_pk1" bigint DEFAULT NULL,
    "size_coursefiles" bigint DEFAULT NULL,
    "size_protectedfiles" bigint DEFAULT NULL,
    "size_legacyfiles" bigint DEFAULT NULL,
    "size_total" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_size ("pk1", "crsmain_pk1", "size_coursefiles", "size_protectedfiles", "size_legacyfiles", "size_total")
  VALUES (nextval('course_size_seq'), course_size_cr."crsmain_pk1", course_size_cr."size_coursefiles", course_size_cr."size_protectedfiles", course_size_cr."size_legacyfiles", course_size_cr."size_total")
  RETURNING course_size.pk1 INTO course_size_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of course_theme (course_theme).
CREATE OR REPLACE FUNCTION course_theme_cr(
    "name_key" text DEFAULT NULL,
    "css_path" text DEFAULT NULL,
    "category_key" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_theme ("pk1", "name_key", "css_path", "category_key")
  VALUES (nextval('course_theme_seq'), course_theme_cr."name_key", course_theme_cr."css_path", course_theme_cr."category_key")
  RETURNING course_theme.pk1 INTO course_theme_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of tab_group_inst_roles.
CREATE OR REPLACE FUNCTION tab_group_inst_roles_cr(
    "tab_group_pk1" bigint DEFAULT NULL,
    "institution_roles_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO tab_group_inst_roles ("pk1", "tab_group_pk1", "institution_roles_pk1")
  VALUES (nextval('tab_group_inst_roles_seq'), tab_group_inst_roles_cr."tab_group_pk1", tab_group_inst_roles_cr."institution_roles_pk1")
  RETURNING tab_group_inst_roles.pk1 INTO tab_group_inst_roles_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of tab_institution_roles.
CREATE OR REPLACE FUNCTION tab_institution_roles_cr(
    "tab_pk1" bigint DEFAULT NULL,
    "institution_roles_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO tab_institution_roles ("pk1", "tab_pk1", "institution_roles_pk1")
  VALUES (nextval('tab_institution_roles_seq'), tab_institution_roles_cr."tab_pk1", tab_institution_roles_cr."institution_roles_pk1")
  RETURNING tab_institution_roles.pk1 INTO tab_institution_roles_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of course_navigation_item.
CREATE OR REPLACE FUNCTION course_navigation_item_cr(
    "crsmain_pk1" bigint DEFAULT NULL,
    "internal_handle" text DEFAULT NULL,
    "enabled_ind" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_navigation_item ("pk1", "crsmain_pk1", "internal_handle", "enabled_ind")
  VALUES (nextval('course_navigation_item_seq'), course_navigation_item_cr."crsmain_pk1", course_navigation_item_cr."internal_handle", course_navigation_item_cr."enabled_ind")
  RETURNING course_navigation_item.pk1 INTO course_navigation_item_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
-- Inserts a row of user_column_access (UserColumnAccess).
CREATE OR REPLACE FUNCTION user_column_access_cr(
    "display_title" text DEFAULT NULL,
    "default_display_title" text DEFAULT NULL,
    "display_ind" text DEFAULT NULL,
    "default_display_ind" text DEFAULT NULL,
    "edit_ind" text DEFAULT NULL,
    "default_edit_ind" text DEFAULT NULL,
    "display_seq" int DEFAULT NULL,
    "default_display_seq" int DEFAULT NULL,
    "column_name" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO user_column_access (pk1, display_title, default_display_title, display_ind, default_display_ind, edit_ind, default_edit_ind, display_seq, default_display_seq, column_name)
  VALUES (nextval('user_column_access_seq'), user_column_access_cr."display_title", user_column_access_cr."default_display_title", user_column_access_cr."display_ind", user_column_access_cr."default_display_ind", user_column_access_cr."edit_ind", user_column_access_cr."default_edit_ind", user_column_access_cr."display_seq", user_column_access_cr."default_display_seq", user_column_access_cr."column_name")
  RETURNING user_column_access.pk1 INTO user_column_access_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
