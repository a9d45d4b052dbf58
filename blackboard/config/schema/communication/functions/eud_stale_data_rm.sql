-- Removes the notifications whose item has ended; their recipients, roles and groups go with them.
CREATE OR REPLACE FUNCTION eud_stale_data_rm() RETURNS void AS $$
BEGIN
  DELETE FROM eud_item i WHERE i.end_date < clock_timestamp();
END;
$$ LANGUAGE plpgsql
