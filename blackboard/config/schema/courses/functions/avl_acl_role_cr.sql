-- Inserts a row of avl_acl_role (avl_acl_role).
CREATE OR REPLACE FUNCTION avl_acl_role_cr(
    "avl_crit_pk1" bigint DEFAULT NULL,
    "institution_roles_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO avl_acl_role ("pk1", "avl_crit_pk1", "institution_roles_pk1")
  VALUES (nextval('avl_acl_role_seq'), avl_acl_role_cr."avl_crit_pk1", avl_acl_role_cr."institution_roles_pk1")
  RETURNING avl_acl_role.pk1 INTO avl_acl_role_cr.pk1;
END;
$$ LANGUAGE plpgsql
