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
