-- Deletes a row of group_users by its key (p1), or every member of a group (groups_pk1).
CREATE OR REPLACE FUNCTION group_users_rm(p1 bigint DEFAULT NULL, groups_pk1 bigint DEFAULT NULL) RETURNS void AS $$
BEGIN
  DELETE FROM group_users t WHERE t.pk1 = group_users_rm.p1 OR t.groups_pk1 = group_users_rm.groups_pk1;
END;
$$ LANGUAGE plpgsql
