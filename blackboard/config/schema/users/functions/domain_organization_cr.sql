-- Lists an organization, by course id, in a domain's organization list (table domain_organization).
CREATE OR REPLACE FUNCTION domain_organization_cr(domain_pk1 bigint, course_id text) RETURNS void AS $$
BEGIN
  INSERT INTO domain_organization (domain_pk1, course_main_pk1)
  SELECT domain_organization_cr.domain_pk1, c.pk1 FROM course_main c
  WHERE c.course_id = domain_organization_cr.course_id
    AND NOT EXISTS (SELECT 1 FROM domain_organization d WHERE d.domain_pk1 = domain_organization_cr.domain_pk1 AND d.course_main_pk1 = c.pk1);
END;
$$ LANGUAGE plpgsql
