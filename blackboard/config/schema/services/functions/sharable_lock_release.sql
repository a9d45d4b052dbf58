CREATE OR REPLACE FUNCTION sharable_lock_release(lock_id bigint) RETURNS void AS $$
BEGIN
  DELETE FROM sharable_lock s WHERE s.pk1 = sharable_lock_release.lock_id;
END;
$$ LANGUAGE plpgsql
