-- Removes a course, by course id, from a domain's course list (table domain_course).
CREATE OR REPLACE FUNCTION domain_course_rm(domain_pk1 bigint, course_id text) RETURNS void AS $$
BEGIN
  DELETE FROM domain_course d USING course_main c
  WHERE d.course_main_pk1 = c.pk1 AND c.course_id = domain_course_rm.course_id AND d.domain_pk1 = domain_course_rm.domain_pk1;
END;
$$ LANGUAGE plpgsql
