-- Removes a system role, whose users the domain may collect, from a domain (table domain_system_role).
CREATE OR REPLACE FUNCTION domain_system_role_rm(domain_pk1 bigint, system_role text) RETURNS void AS $$
BEGIN
  DELETE FROM domain_system_role d WHERE d.domain_pk1 = domain_system_role_rm.domain_pk1 AND d.system_role = domain_system_role_rm.system_role;
END;
$$ LANGUAGE plpgsql
