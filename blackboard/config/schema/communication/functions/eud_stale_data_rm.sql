-- Removes notification recipients whose item has ended, and items that no recipient is left on.
CREATE OR REPLACE FUNCTION eud_stale_data_rm() RETURNS void AS $$
BEGIN
  DELETE FROM eud_item_recipient r USING eud_item i
   WHERE r.eud_item_pk1 = i.pk1 AND i.end_date IS NOT NULL AND i.end_date < clock_timestamp();
  DELETE FROM eud_item_role o WHERE NOT EXISTS (SELECT 1 FROM eud_item_recipient r WHERE r.eud_item_pk1 = o.eud_item_pk1)
     AND EXISTS (SELECT 1 FROM eud_item i WHERE i.pk1 = o.eud_item_pk1 AND i.end_date < clock_timestamp());
  DELETE FROM eud_item_group g WHERE NOT EXISTS (SELECT 1 FROM eud_item_recipient r WHERE r.eud_item_pk1 = g.eud_item_pk1)
     AND EXISTS (SELECT 1 FROM eud_item i WHERE i.pk1 = g.eud_item_pk1 AND i.end_date < clock_timestamp());
  DELETE FROM eud_item i WHERE i.end_date < clock_timestamp()
     AND NOT EXISTS (SELECT 1 FROM eud_item_recipient r WHERE r.eud_item_pk1 = i.pk1);
END;
$$ LANGUAGE plpgsql
