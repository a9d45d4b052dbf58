-- Deletes a row of gateway_course_categories_uid by its key.
CREATE OR REPLACE FUNCTION gateway_course_categories_uid_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM gateway_course_categories_uid t WHERE t.pk1 = gateway_course_categories_uid_rm.p1;
END;
$$ LANGUAGE plpgsql
