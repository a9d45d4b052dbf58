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
