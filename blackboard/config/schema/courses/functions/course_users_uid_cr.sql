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
