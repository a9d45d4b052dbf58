package blackboard.persist.cache;

import blackboard.platform.redis.RedisCache;

import net.sf.ehcache.loader.CacheLoader;

/**
 * A loader factory that delegates to RedisCache.
 */
public class RedisCacheLoaderFactory
{
  /**
   * A null redisCache fails the loader's checkNotNull with NullPointerException.
   */
  public CacheLoader createCacheLoader(RedisCache redisCache)
  {
    // the loader reads missing entries from the given Redis cache
    return new RedisCacheLoader(redisCache);
  }
}
