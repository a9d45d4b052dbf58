-- Inserts a secondary institution role of a user (UserRoleDbMap).
CREATE OR REPLACE FUNCTION user_roles_cr(
    users_pk1 bigint DEFAULT NULL,
    institution_roles_pk1 bigint DEFAULT NULL,
    row_status int DEFAULT NULL,
    data_src_pk1 bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO user_roles (pk1, users_pk1, institution_roles_pk1, row_status, data_src_pk1)
  VALUES (nextval('user_roles_seq'), user_roles_cr.users_pk1, user_roles_cr.institution_roles_pk1, COALESCE(user_roles_cr.row_status, 0), user_roles_cr.data_src_pk1)
  RETURNING user_roles.pk1 INTO user_roles_cr.pk1;
END;
$$ LANGUAGE plpgsql
