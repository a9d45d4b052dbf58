-- Deletes a row of navigation_item by its key.
CREATE OR REPLACE FUNCTION navigation_item_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM navigation_item t WHERE t.pk1 = navigation_item_rm.p1;
END;
$$ LANGUAGE plpgsql
