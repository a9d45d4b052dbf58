-- Removes a course category, whose courses the domain may collect, from a domain (table domain_course_categories).
CREATE OR REPLACE FUNCTION domain_course_categories_rm(domain_pk1 bigint, gateway_categories_pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM domain_course_categories d WHERE d.domain_pk1 = domain_course_categories_rm.domain_pk1 AND d.gateway_categories_pk1 = domain_course_categories_rm.gateway_categories_pk1;
END;
$$ LANGUAGE plpgsql
