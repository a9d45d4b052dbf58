-- Computes a domain's course collection (domain_course_coll) from its criteria (the crs_* columns of
-- domain, DomainDbMap): include criterion 0 takes every course, 1 those that pass each check that is on
-- (availability, the domain's course list domain_course, row status, enrolment option and the domain's
-- categories domain_course_categories), 2 or none takes none.
CREATE OR REPLACE FUNCTION domain_course_calc(domain_pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM domain_course_coll c WHERE c.domain_pk1 = domain_course_calc.domain_pk1;
  INSERT INTO domain_course_coll (domain_pk1, course_main_pk1, parent_domain_pk1)
  SELECT d.pk1, cm.pk1, d.pk1 FROM domain d, course_main cm
  WHERE d.pk1 = domain_course_calc.domain_pk1 AND cm.service_level <> 'C'
    AND (d.crs_include_crit = 0
         OR d.crs_include_crit = 1
            AND (d.crs_check_availability_ind IS DISTINCT FROM 'Y' OR cm.available_ind = d.crs_check_availability_val)
            AND (d.crs_check_list_ind IS DISTINCT FROM 'Y'
                 OR EXISTS (SELECT 1 FROM domain_course l WHERE l.domain_pk1 = d.pk1 AND l.course_main_pk1 = cm.pk1))
            AND (d.crs_check_row_status_ind IS DISTINCT FROM 'Y' OR cm.row_status = d.crs_check_row_status_val)
            AND (d.crs_check_enrollment_ind IS DISTINCT FROM 'Y' OR cm.enroll_option = d.crs_check_enrollment_val)
            AND (d.crs_check_categories_ind IS DISTINCT FROM 'Y'
                 OR EXISTS (SELECT 1 FROM domain_course_categories dc, gateway_course_categories cc
                            WHERE dc.domain_pk1 = d.pk1 AND cc.gatewaycat_pk1 = dc.gateway_categories_pk1 AND cc.crsmain_pk1 = cm.pk1)));
END;
$$ LANGUAGE plpgsql
