/*
 * Session-scoped cache that fills a miss by asking its loader for the value, storing it, then
 * reading it back.
 */
package blackboard.platform.session;

import com.google.common.base.Optional;

public class LoadingSessionKeyCache<V> extends SimpleSessionKeyCache<V> 
{
  private final CacheLoader<V> _cacheLoader;
  
  public LoadingSessionKeyCache(CacheLoader<V> cLoader, String cacheName)
  {
    super(cacheName);
    _cacheLoader = cLoader;
    SessionKeyManager.getInstance().registerCache(this);
  }
  
  @Override
  public Optional<V> get(String key)
  {
    Optional<V> value = super.get(key);
    if(value.isPresent())
    {
      return value;
    }
    V rawValue = _cacheLoader.load(key);
    // The unprefixed key goes to put, which adds the session prefix itself, so the stored entry is
    // found by the following get.
    put(key, rawValue);
    return super.get(key);
  }
  
  /**
   * Drops everything up to the first colon, e.g. "ab:x:y" gives "x:y"; a key without a colon is
   * returned unchanged.
   */
  public static final String getRawKey(String key)
  {
    int pos = key.indexOf(":");
    if(pos < 0)
    {
      return key;
    }
    return key.substring(pos + 1);
  }
}
