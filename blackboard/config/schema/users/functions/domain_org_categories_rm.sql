-- Removes an organization category, whose organizations the domain may collect, from a domain (table domain_org_categories).
CREATE OR REPLACE FUNCTION domain_org_categories_rm(domain_pk1 bigint, community_categories_pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM domain_org_categories d WHERE d.domain_pk1 = domain_org_categories_rm.domain_pk1 AND d.community_categories_pk1 = domain_org_categories_rm.community_categories_pk1;
END;
$$ LANGUAGE plpgsql
