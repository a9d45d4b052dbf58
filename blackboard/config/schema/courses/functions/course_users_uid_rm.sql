-- Deletes a row of course_users_uid by its key.
CREATE OR REPLACE FUNCTION course_users_uid_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_users_uid t WHERE t.pk1 = course_users_uid_rm.p1;
END;
$$ LANGUAGE plpgsql
