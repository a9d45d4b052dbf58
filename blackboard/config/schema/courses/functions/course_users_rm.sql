-- Deletes a row of course_users by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION course_users_rm(p1 bigint, modifier_pk1 bigint DEFAULT NULL, modifier_ip text DEFAULT NULL) RETURNS void AS $$
BEGIN
  DELETE FROM group_users WHERE course_users_pk1 = course_users_rm.p1;
  DELETE FROM course_users_uid WHERE course_users_pk1 = course_users_rm.p1;
  DELETE FROM course_content_users WHERE course_users_pk1 = course_users_rm.p1;
  DELETE FROM course_users t WHERE t.pk1 = course_users_rm.p1;
END;
$$ LANGUAGE plpgsql
