-- Lists a course category, whose courses the domain may collect, in a domain (table domain_course_categories).
CREATE OR REPLACE FUNCTION domain_course_categories_cr(domain_pk1 bigint, gateway_categories_pk1 bigint) RETURNS void AS $$
BEGIN
  INSERT INTO domain_course_categories (domain_pk1, gateway_categories_pk1)
  SELECT domain_course_categories_cr.domain_pk1, domain_course_categories_cr.gateway_categories_pk1
  WHERE NOT EXISTS (SELECT 1 FROM domain_course_categories d WHERE d.domain_pk1 = domain_course_categories_cr.domain_pk1 AND d.gateway_categories_pk1 = domain_course_categories_cr.gateway_categories_pk1);
END;
$$ LANGUAGE plpgsql
