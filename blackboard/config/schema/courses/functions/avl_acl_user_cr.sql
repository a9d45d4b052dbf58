-- Inserts a row of avl_acl_user (avl_acl_user).
CREATE OR REPLACE FUNCTION avl_acl_user_cr(
    "avl_crit_pk1" bigint DEFAULT NULL,
    "users_pk1" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO avl_acl_user ("pk1", "avl_crit_pk1", "users_pk1")
  VALUES (nextval('avl_acl_user_seq'), avl_acl_user_cr."avl_crit_pk1", avl_acl_user_cr."users_pk1")
  RETURNING avl_acl_user.pk1 INTO avl_acl_user_cr.pk1;
END;
$$ LANGUAGE plpgsql
