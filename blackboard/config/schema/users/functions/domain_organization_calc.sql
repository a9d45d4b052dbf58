-- Computes a domain's organization collection (domain_organization_coll) from its criteria (the org_* columns of
-- domain, DomainDbMap): include criterion 0 takes every organization, 1 those that pass each check that is on
-- (availability, the domain's organization list domain_organization, row status, enrolment option and the domain's
-- categories domain_org_categories), 2 or none takes none.
CREATE OR REPLACE FUNCTION domain_organization_calc(domain_pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM domain_organization_coll c WHERE c.domain_pk1 = domain_organization_calc.domain_pk1;
  INSERT INTO domain_organization_coll (domain_pk1, course_main_pk1, parent_domain_pk1)
  SELECT d.pk1, cm.pk1, d.pk1 FROM domain d, course_main cm
  WHERE d.pk1 = domain_organization_calc.domain_pk1 AND cm.service_level = 'C'
    AND (d.org_include_crit = 0
         OR d.org_include_crit = 1
            AND (d.org_check_availability_ind IS DISTINCT FROM 'Y' OR cm.available_ind = d.org_check_availability_val)
            AND (d.org_check_list_ind IS DISTINCT FROM 'Y'
                 OR EXISTS (SELECT 1 FROM domain_organization l WHERE l.domain_pk1 = d.pk1 AND l.course_main_pk1 = cm.pk1))
            AND (d.org_check_row_status_ind IS DISTINCT FROM 'Y' OR cm.row_status = d.org_check_row_status_val)
            AND (d.org_check_enrollment_ind IS DISTINCT FROM 'Y' OR cm.enroll_option = d.org_check_enrollment_val)
            AND (d.org_check_categories_ind IS DISTINCT FROM 'Y'
                 OR EXISTS (SELECT 1 FROM domain_org_categories dc, community_course_categories cc
                            WHERE dc.domain_pk1 = d.pk1 AND cc.commcat_pk1 = dc.community_categories_pk1 AND cc.crsmain_pk1 = cm.pk1)));
END;
$$ LANGUAGE plpgsql
