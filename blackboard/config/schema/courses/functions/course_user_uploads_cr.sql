-- Inserts a row of course_user_uploads (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION course_user_uploads_cr(
    "course_users_pk1" bigint DEFAULT NULL,
    "upload_date" timestamp DEFAULT NULL,
    "files_pk1" bigint DEFAULT NULL,
    "comments" text DEFAULT NULL,
    "status_ind" varchar DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO course_user_uploads ("pk1", "course_users_pk1", "upload_date", "files_pk1", "comments", "status_ind")
  VALUES (nextval('course_user_uploads_seq'), course_user_uploads_cr."course_users_pk1", course_user_uploads_cr."upload_date", course_user_uploads_cr."files_pk1", course_user_uploads_cr."comments", course_user_uploads_cr."status_ind")
  RETURNING course_user_uploads.pk1 INTO course_user_uploads_cr.pk1;
END;
$$ LANGUAGE plpgsql
