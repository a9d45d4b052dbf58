-- Deletes a row of community_course_categories by its key.
CREATE OR REPLACE FUNCTION community_course_categories_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM community_course_categories t WHERE t.pk1 = community_course_categories_rm.p1;
END;
$$ LANGUAGE plpgsql
