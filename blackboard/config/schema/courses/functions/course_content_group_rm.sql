-- Deletes a row of course_content_group by its key.
CREATE OR REPLACE FUNCTION course_content_group_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_content_group t WHERE t.pk1 = course_content_group_rm.p1;
END;
$$ LANGUAGE plpgsql
