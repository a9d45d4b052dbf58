-- Deletes a row of avl_acl_group by its key.
CREATE OR REPLACE FUNCTION avl_acl_group_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM avl_acl_group t WHERE t.pk1 = avl_acl_group_rm.p1;
END;
$$ LANGUAGE plpgsql
