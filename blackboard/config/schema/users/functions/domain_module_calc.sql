-- Computes a domain's portal module collection (domain_module_coll) from its criteria (the mod_* columns of
-- domain, DomainDbMap): include criterion 0 takes every portal module, 1 those that pass each check that is on
-- (enabled as asked, the domain's portal module list domain_module), 2 or none takes none.
CREATE OR REPLACE FUNCTION domain_module_calc(domain_pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM domain_module_coll c WHERE c.domain_pk1 = domain_module_calc.domain_pk1;
  INSERT INTO domain_module_coll (domain_pk1, module_pk1, parent_domain_pk1)
  SELECT d.pk1, o.pk1, d.pk1 FROM domain d, module o
  WHERE d.pk1 = domain_module_calc.domain_pk1
    AND (d.mod_include_crit = 0
         OR d.mod_include_crit = 1
            AND (d.mod_check_availability_ind IS DISTINCT FROM 'Y' OR o.enabled_ind = d.mod_check_availability_val)
            AND (d.mod_check_list_ind IS DISTINCT FROM 'Y'
                 OR EXISTS (SELECT 1 FROM domain_module l WHERE l.domain_pk1 = d.pk1 AND l.module_pk1 = o.pk1)));
END;
$$ LANGUAGE plpgsql
