-- Deletes a row of course_navigation_item by its key.
CREATE OR REPLACE FUNCTION course_navigation_item_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_navigation_item t WHERE t.pk1 = course_navigation_item_rm.p1;
END;
$$ LANGUAGE plpgsql
