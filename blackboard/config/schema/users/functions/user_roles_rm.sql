-- Deletes secondary institution roles by id, by user, or by user and role (UserRoleDbMap).
CREATE OR REPLACE FUNCTION user_roles_rm(p1 bigint DEFAULT NULL, users_pk1 bigint DEFAULT NULL,
    institution_roles_pk1 bigint DEFAULT NULL) RETURNS void AS $$
BEGIN
  DELETE FROM user_roles r
  WHERE (user_roles_rm.p1 IS NULL OR r.pk1 = user_roles_rm.p1)
    AND (user_roles_rm.users_pk1 IS NULL OR r.users_pk1 = user_roles_rm.users_pk1)
    AND (user_roles_rm.institution_roles_pk1 IS NULL OR r.institution_roles_pk1 = user_roles_rm.institution_roles_pk1)
    AND (user_roles_rm.p1 IS NOT NULL OR user_roles_rm.users_pk1 IS NOT NULL OR user_roles_rm.institution_roles_pk1 IS NOT NULL);
END;
$$ LANGUAGE plpgsql
