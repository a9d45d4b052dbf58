CREATE OR REPLACE FUNCTION sharable_lock_seize_exclusive(resource_name varchar, polling_interval int, OUT lock_id bigint) AS $$
BEGIN
  lock_id := sharable_lock_seize(resource_name, polling_interval, 'X');
END;
$$ LANGUAGE plpgsql
