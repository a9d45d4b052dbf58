-- Number of administrators of a domain (column function of the domain statistics map); the default
-- domain counts every user whose own system role is not the plain user role.
CREATE OR REPLACE FUNCTION count_domain_admins(domain_pk1 bigint, default_ind char) RETURNS int AS $$
BEGIN
  IF default_ind = 'Y' THEN
    RETURN (SELECT count(*) FROM users u WHERE u.system_role <> 'N');
  END IF;
  RETURN (SELECT count(DISTINCT a.user_pk1) FROM domain_admin a WHERE a.domain_pk1 = count_domain_admins.domain_pk1);
END;
$$ LANGUAGE plpgsql
