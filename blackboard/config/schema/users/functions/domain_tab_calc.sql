-- Computes a domain's tab collection (domain_tab_coll) from its criteria (the tab_* columns of
-- domain, DomainDbMap): include criterion 0 takes every tab, 1 those that pass each check that is on
-- (enabled as asked, the domain's tab list domain_tab), 2 or none takes none.
CREATE OR REPLACE FUNCTION domain_tab_calc(domain_pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM domain_tab_coll c WHERE c.domain_pk1 = domain_tab_calc.domain_pk1;
  INSERT INTO domain_tab_coll (domain_pk1, tab_pk1, parent_domain_pk1)
  SELECT d.pk1, o.pk1, d.pk1 FROM domain d, tab o
  WHERE d.pk1 = domain_tab_calc.domain_pk1
    AND (d.tab_include_crit = 0
         OR d.tab_include_crit = 1
            AND (d.tab_check_availability_ind IS DISTINCT FROM 'Y' OR o.enabled_ind = d.tab_check_availability_val)
            AND (d.tab_check_list_ind IS DISTINCT FROM 'Y'
                 OR EXISTS (SELECT 1 FROM domain_tab l WHERE l.domain_pk1 = d.pk1 AND l.tab_pk1 = o.pk1)));
END;
$$ LANGUAGE plpgsql
