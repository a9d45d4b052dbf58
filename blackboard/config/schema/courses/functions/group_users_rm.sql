-- Deletes a row of group_users by its key.
CREATE OR REPLACE FUNCTION group_users_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM group_users t WHERE t.pk1 = group_users_rm.p1;
END;
$$ LANGUAGE plpgsql
