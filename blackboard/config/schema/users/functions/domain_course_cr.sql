-- Lists a course, by course id, in a domain's course list (table domain_course).
CREATE OR REPLACE FUNCTION domain_course_cr(domain_pk1 bigint, course_id text) RETURNS void AS $$
BEGIN
  INSERT INTO domain_course (domain_pk1, course_main_pk1)
  SELECT domain_course_cr.domain_pk1, c.pk1 FROM course_main c
  WHERE c.course_id = domain_course_cr.course_id
    AND NOT EXISTS (SELECT 1 FROM domain_course d WHERE d.domain_pk1 = domain_course_cr.domain_pk1 AND d.course_main_pk1 = c.pk1);
END;
$$ LANGUAGE plpgsql
