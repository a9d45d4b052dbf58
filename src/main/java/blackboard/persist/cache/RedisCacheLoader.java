/*
 * Adapts a RedisCache to Ehcache's CacheLoader interface, so cache misses are read from Redis.
 * Each load variant delegates to get or getAll and ignores the extra argument. The lifecycle
 * methods do nothing, and the loader always reports itself as alive.
 */
package blackboard.persist.cache;

import blackboard.platform.redis.RedisCache;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Map;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Status;
import net.sf.ehcache.loader.CacheLoader;

public class RedisCacheLoader implements CacheLoader
{
  private final RedisCache _cache;

  RedisCacheLoader(RedisCache cache)
  {
    super();

    // A null cache is rejected at construction, so later loads never dereference null.
    Preconditions.checkNotNull(cache, "name cannot be null");
    _cache = cache;
  }

  @Override
  public Object load(Object key) throws CacheException
  {
    // Keys must be Strings; any other key type fails this cast with ClassCastException.
    return _cache.get((String)key);
  }

  @Override
  public Map<String, Object> loadAll(Collection keys)
  {
    return _cache.getAll(keys);
  }

  @Override
  public Object load(Object key, Object argument)
  {
    return load(key);
  }

  @Override
  public Map<String, Object> loadAll(Collection keys, Object argument)
  {
    return loadAll(keys);
  }

  @Override
  public String getName()
  {
    return _cache.getName();
  }

  @Override
  public CacheLoader clone(Ehcache cache) throws CloneNotSupportedException
  {
    // Cloning is refused, so this loader cannot be copied onto another Ehcache.
    throw new CloneNotSupportedException();
  }

  @Override
  public void init()
  {
    // no-op
  }

  @Override
  public void dispose() throws CacheException
  {
    // no-op
  }

  @Override
  public Status getStatus()
  {
    return Status.STATUS_ALIVE;
  }
}
