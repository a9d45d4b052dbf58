-- Inserts a row of group_uploads (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION group_uploads_cr(
    "groups_pk1" bigint DEFAULT NULL,
    "course_users_pk1" bigint DEFAULT NULL,
    "upload_date" timestamp DEFAULT NULL,
    "files_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO group_uploads ("pk1", "groups_pk1", "course_users_pk1", "upload_date", "files_pk1")
  VALUES (nextval('group_uploads_seq'), group_uploads_cr."groups_pk1", group_uploads_cr."course_users_pk1", group_uploads_cr."upload_date", group_uploads_cr."files_pk1")
  RETURNING group_uploads.pk1 INTO group_uploads_cr.pk1;
END;
$$ LANGUAGE plpgsql
