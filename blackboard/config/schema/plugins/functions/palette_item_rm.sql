-- Deletes a row of palette_item by its key.
CREATE OR REPLACE FUNCTION palette_item_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM palette_item WHERE pk1 = palette_item_rm.p1;
END;
$$ LANGUAGE plpgsql
