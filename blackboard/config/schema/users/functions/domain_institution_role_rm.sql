-- Removes an institution role, whose users the domain may collect, from a domain (table domain_institution_role).
CREATE OR REPLACE FUNCTION domain_institution_role_rm(domain_pk1 bigint, institution_role_pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM domain_institution_role d WHERE d.domain_pk1 = domain_institution_role_rm.domain_pk1 AND d.institution_role_pk1 = domain_institution_role_rm.institution_role_pk1;
END;
$$ LANGUAGE plpgsql
