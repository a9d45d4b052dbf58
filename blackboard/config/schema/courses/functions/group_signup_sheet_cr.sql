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
