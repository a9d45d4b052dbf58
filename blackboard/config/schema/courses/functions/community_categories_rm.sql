-- Deletes a row of community_categories by its key.
CREATE OR REPLACE FUNCTION community_categories_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM community_categories t WHERE t.pk1 = community_categories_rm.p1;
END;
$$ LANGUAGE plpgsql
