-- Deletes a row of gateway_course_categories by its key, or every category membership of a course (crsmain_pk1).
CREATE OR REPLACE FUNCTION gateway_course_categories_rm(p1 bigint DEFAULT NULL, crsmain_pk1 bigint DEFAULT NULL) RETURNS void AS $$
BEGIN
  DELETE FROM gateway_course_categories t WHERE t.pk1 = gateway_course_categories_rm.p1 OR t.crsmain_pk1 = gateway_course_categories_rm.crsmain_pk1;
END;
$$ LANGUAGE plpgsql
