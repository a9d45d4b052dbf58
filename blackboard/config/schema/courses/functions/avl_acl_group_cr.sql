-- Inserts a row of avl_acl_group (avl_acl_group).
CREATE OR REPLACE FUNCTION avl_acl_group_cr(
    "avl_crit_pk1" bigint DEFAULT NULL,
    "groups_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO avl_acl_group ("pk1", "avl_crit_pk1", "groups_pk1")
  VALUES (nextval('avl_acl_group_seq'), avl_acl_group_cr."avl_crit_pk1", avl_acl_group_cr."groups_pk1")
  RETURNING avl_acl_group.pk1 INTO avl_acl_group_cr.pk1;
END;
$$ LANGUAGE plpgsql
