-- Lists a tab in a domain (table domain_tab).
CREATE OR REPLACE FUNCTION domain_tab_cr(domain_pk1 bigint, tab_pk1 bigint) RETURNS void AS $$
BEGIN
  INSERT INTO domain_tab (pk1, domain_pk1, tab_pk1)
  SELECT nextval('domain_tab_seq'), domain_tab_cr.domain_pk1, domain_tab_cr.tab_pk1
  WHERE NOT EXISTS (SELECT 1 FROM domain_tab d WHERE d.domain_pk1 = domain_tab_cr.domain_pk1 AND d.tab_pk1 = domain_tab_cr.tab_pk1);
END;
$$ LANGUAGE plpgsql
