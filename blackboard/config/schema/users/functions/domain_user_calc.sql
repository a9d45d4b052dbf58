-- Computes a domain's user collection (domain_user_coll) from its criteria (the usr_* columns of domain,
-- DomainDbMap): include criterion 0 takes every user, 1 those that pass each check that is on
-- (availability, the domain's user list domain_user, row status, the privacy flag public_ind, and a
-- system role of domain_system_role or an institution role, primary or secondary, of
-- domain_institution_role), 2 or none takes none.
CREATE OR REPLACE FUNCTION domain_user_calc(domain_pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM domain_user_coll c WHERE c.domain_pk1 = domain_user_calc.domain_pk1;
  INSERT INTO domain_user_coll (domain_pk1, user_pk1, parent_domain_pk1)
  SELECT d.pk1, u.pk1, d.pk1 FROM domain d, users u
  WHERE d.pk1 = domain_user_calc.domain_pk1
    AND (d.usr_include_crit = 0
         OR d.usr_include_crit = 1
            AND (d.usr_check_availability_ind IS DISTINCT FROM 'Y' OR u.available_ind = d.usr_check_availability_val)
            AND (d.usr_check_list_ind IS DISTINCT FROM 'Y'
                 OR EXISTS (SELECT 1 FROM domain_user l WHERE l.domain_pk1 = d.pk1 AND l.user_pk1 = u.pk1))
            AND (d.usr_check_row_status_ind IS DISTINCT FROM 'Y' OR u.row_status = d.usr_check_row_status_val)
            AND (d.usr_check_privacy_ind IS DISTINCT FROM 'Y' OR u.public_ind = d.usr_check_privacy_val)
            AND (d.usr_check_sys_role_ind IS DISTINCT FROM 'Y'
                 OR EXISTS (SELECT 1 FROM domain_system_role r WHERE r.domain_pk1 = d.pk1 AND r.system_role = u.system_role))
            AND (d.usr_check_inst_role_ind IS DISTINCT FROM 'Y'
                 OR EXISTS (SELECT 1 FROM domain_institution_role r WHERE r.domain_pk1 = d.pk1
                              AND (r.institution_role_pk1 = u.institution_roles_pk1
                                   OR EXISTS (SELECT 1 FROM user_roles ur
                                              WHERE ur.users_pk1 = u.pk1 AND ur.institution_roles_pk1 = r.institution_role_pk1)))));
END;
$$ LANGUAGE plpgsql
