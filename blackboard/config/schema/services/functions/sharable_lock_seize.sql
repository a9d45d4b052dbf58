-- Shared (S) and exclusive (X) locks on named resources, held as rows of sharable_lock.
-- A seize waits up to polling_interval seconds and returns the lock's pk1, or 0 if it was not got.
CREATE OR REPLACE FUNCTION sharable_lock_seize(resource_name varchar, polling_interval int, lock_type char, OUT lock_id bigint) AS $$
DECLARE
  deadline timestamp := clock_timestamp() + make_interval(secs => polling_interval);
BEGIN
  lock_id := 0;
  LOOP
    PERFORM pg_advisory_lock(hashtext('sharable_lock:' || resource_name));
    IF NOT EXISTS (SELECT 1 FROM sharable_lock s
                    WHERE s.resource_name = sharable_lock_seize.resource_name
                      AND (sharable_lock_seize.lock_type = 'X' OR s.lock_type = 'X')) THEN
      INSERT INTO sharable_lock (pk1, resource_name, lock_type, dtcreated)
      VALUES (nextval('sharable_lock_seq'), sharable_lock_seize.resource_name, sharable_lock_seize.lock_type, clock_timestamp())
      RETURNING pk1 INTO lock_id;
    END IF;
    PERFORM pg_advisory_unlock(hashtext('sharable_lock:' || resource_name));
    EXIT WHEN lock_id <> 0 OR clock_timestamp() >= deadline;
    PERFORM pg_sleep(0.2);
  END LOOP;
END;
$$ LANGUAGE plpgsql
