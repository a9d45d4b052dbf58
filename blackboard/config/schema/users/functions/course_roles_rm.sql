-- Deletes a row of course_roles by its key.
CREATE OR REPLACE FUNCTION course_roles_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_roles t WHERE t.pk1 = course_roles_rm.p1;
END;
$$ LANGUAGE plpgsql
