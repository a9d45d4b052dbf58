-- Lists a system role, whose users the domain may collect, in a domain (table domain_system_role).
CREATE OR REPLACE FUNCTION domain_system_role_cr(domain_pk1 bigint, system_role text) RETURNS void AS $$
BEGIN
  INSERT INTO domain_system_role (domain_pk1, system_role)
  SELECT domain_system_role_cr.domain_pk1, domain_system_role_cr.system_role
  WHERE NOT EXISTS (SELECT 1 FROM domain_system_role d WHERE d.domain_pk1 = domain_system_role_cr.domain_pk1 AND d.system_role = domain_system_role_cr.system_role);
END;
$$ LANGUAGE plpgsql
