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
