-- Removes a portal module from a domain (table domain_module).
CREATE OR REPLACE FUNCTION domain_module_rm(domain_pk1 bigint, module_pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM domain_module d WHERE d.domain_pk1 = domain_module_rm.domain_pk1 AND d.module_pk1 = domain_module_rm.module_pk1;
END;
$$ LANGUAGE plpgsql
