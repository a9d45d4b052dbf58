-- Inserts a row of palette_item (insert procedure of its map: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION palette_item_cr(enabled_ind varchar, label varchar, internal_handle varchar, palette_family varchar, "position" integer, url varchar, type varchar, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO palette_item (pk1, enabled_ind, label, internal_handle, palette_family, "position", url, type)
  VALUES (nextval('palette_item_seq'), palette_item_cr.enabled_ind, palette_item_cr.label, palette_item_cr.internal_handle, palette_item_cr.palette_family, palette_item_cr."position", palette_item_cr.url, palette_item_cr.type)
  RETURNING palette_item.pk1 INTO palette_item_cr.pk1;
END;
$$ LANGUAGE plpgsql
