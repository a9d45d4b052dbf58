-- Removes an organization, by course id, from a domain's organization list (table domain_organization).
CREATE OR REPLACE FUNCTION domain_organization_rm(domain_pk1 bigint, course_id text) RETURNS void AS $$
BEGIN
  DELETE FROM domain_organization d USING course_main c
  WHERE d.course_main_pk1 = c.pk1 AND c.course_id = domain_organization_rm.course_id AND d.domain_pk1 = domain_organization_rm.domain_pk1;
END;
$$ LANGUAGE plpgsql
