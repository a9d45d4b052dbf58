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
