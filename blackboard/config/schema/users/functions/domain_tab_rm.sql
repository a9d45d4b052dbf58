-- Removes a tab from a domain (table domain_tab).
CREATE OR REPLACE FUNCTION domain_tab_rm(domain_pk1 bigint, tab_pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM domain_tab d WHERE d.domain_pk1 = domain_tab_rm.domain_pk1 AND d.tab_pk1 = domain_tab_rm.tab_pk1;
END;
$$ LANGUAGE plpgsql
