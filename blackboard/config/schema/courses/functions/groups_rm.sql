-- Deletes a row of groups by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION groups_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM group_users WHERE groups_pk1 = groups_rm.p1;
  DELETE FROM group_application WHERE groups_pk1 = groups_rm.p1;
  DELETE FROM group_signup_sheet WHERE groups_pk1 = groups_rm.p1;
  DELETE FROM course_content_group WHERE groups_pk1 = groups_rm.p1;
  DELETE FROM groups t WHERE t.pk1 = groups_rm.p1;
END;
$$ LANGUAGE plpgsql
