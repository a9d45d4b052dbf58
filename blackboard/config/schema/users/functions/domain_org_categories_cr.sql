-- Lists an organization category, whose organizations the domain may collect, in a domain (table domain_org_categories).
CREATE OR REPLACE FUNCTION domain_org_categories_cr(domain_pk1 bigint, community_categories_pk1 bigint) RETURNS void AS $$
BEGIN
  INSERT INTO domain_org_categories (domain_pk1, community_categories_pk1)
  SELECT domain_org_categories_cr.domain_pk1, domain_org_categories_cr.community_categories_pk1
  WHERE NOT EXISTS (SELECT 1 FROM domain_org_categories d WHERE d.domain_pk1 = domain_org_categories_cr.domain_pk1 AND d.community_categories_pk1 = domain_org_categories_cr.community_categories_pk1);
END;
$$ LANGUAGE plpgsql
