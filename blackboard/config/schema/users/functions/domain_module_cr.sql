-- Lists a portal module in a domain (table domain_module).
CREATE OR REPLACE FUNCTION domain_module_cr(domain_pk1 bigint, module_pk1 bigint) RETURNS void AS $$
BEGIN
  INSERT INTO domain_module (domain_pk1, module_pk1)
  SELECT domain_module_cr.domain_pk1, domain_module_cr.module_pk1
  WHERE NOT EXISTS (SELECT 1 FROM domain_module d WHERE d.domain_pk1 = domain_module_cr.domain_pk1 AND d.module_pk1 = domain_module_cr.module_pk1);
END;
$$ LANGUAGE plpgsql
