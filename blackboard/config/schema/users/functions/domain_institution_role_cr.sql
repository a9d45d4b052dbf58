-- Lists an institution role, whose users the domain may collect, in a domain (table domain_institution_role).
CREATE OR REPLACE FUNCTION domain_institution_role_cr(domain_pk1 bigint, institution_role_pk1 bigint) RETURNS void AS $$
BEGIN
  INSERT INTO domain_institution_role (domain_pk1, institution_role_pk1)
  SELECT domain_institution_role_cr.domain_pk1, domain_institution_role_cr.institution_role_pk1
  WHERE NOT EXISTS (SELECT 1 FROM domain_institution_role d WHERE d.domain_pk1 = domain_institution_role_cr.domain_pk1 AND d.institution_role_pk1 = domain_institution_role_cr.institution_role_pk1);
END;
$$ LANGUAGE plpgsql
