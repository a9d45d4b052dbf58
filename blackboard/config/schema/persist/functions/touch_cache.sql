-- Signals a change of the cache of a key (BbPersistenceManager.TouchSignalQuery): adds a cache token, its time returned.
CREATE OR REPLACE FUNCTION touch_cache(p_cache_key varchar, OUT p_last_modified timestamp)
AS $$
BEGIN
  INSERT INTO cache_tokens (cache_key, last_modified)
  VALUES (touch_cache.p_cache_key, clock_timestamp())
  RETURNING cache_tokens.last_modified INTO touch_cache.p_last_modified;
END;
$$ LANGUAGE plpgsql
