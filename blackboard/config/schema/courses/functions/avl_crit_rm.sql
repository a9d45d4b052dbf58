-- Deletes a row of avl_crit by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION avl_crit_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM avl_acl_user WHERE avl_crit_pk1 = avl_crit_rm.p1;
  DELETE FROM avl_acl_group WHERE avl_crit_pk1 = avl_crit_rm.p1;
  DELETE FROM avl_acl_role WHERE avl_crit_pk1 = avl_crit_rm.p1;
  DELETE FROM avl_crit t WHERE t.pk1 = avl_crit_rm.p1;
END;
$$ LANGUAGE plpgsql
