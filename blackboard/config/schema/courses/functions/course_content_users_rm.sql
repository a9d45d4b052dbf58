-- Deletes a row of course_content_users by its key.
CREATE OR REPLACE FUNCTION course_content_users_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_content_users t WHERE t.pk1 = course_content_users_rm.p1;
END;
$$ LANGUAGE plpgsql
