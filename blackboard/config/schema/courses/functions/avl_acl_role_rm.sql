-- Deletes a row of avl_acl_role by its key.
CREATE OR REPLACE FUNCTION avl_acl_role_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM avl_acl_role t WHERE t.pk1 = avl_acl_role_rm.p1;
END;
$$ LANGUAGE plpgsql
