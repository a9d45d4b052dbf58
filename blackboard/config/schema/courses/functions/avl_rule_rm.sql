-- Deletes a row of avl_rule by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION avl_rule_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM avl_acl_user a USING avl_crit c WHERE a.avl_crit_pk1 = c.pk1 AND c.avl_rule_pk1 = avl_rule_rm.p1;
  DELETE FROM avl_acl_group a USING avl_crit c WHERE a.avl_crit_pk1 = c.pk1 AND c.avl_rule_pk1 = avl_rule_rm.p1;
  DELETE FROM avl_acl_role a USING avl_crit c WHERE a.avl_crit_pk1 = c.pk1 AND c.avl_rule_pk1 = avl_rule_rm.p1;
  DELETE FROM avl_crit WHERE avl_rule_pk1 = avl_rule_rm.p1;
  DELETE FROM avl_rule t WHERE t.pk1 = avl_rule_rm.p1;
END;
$$ LANGUAGE plpgsql
