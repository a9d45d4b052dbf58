package blackboard.persist.cache;

import blackboard.platform.redis.RedisCache;

import net.sf.ehcache.writer.CacheWriter;

/**
 * A cache write factory that delegates to RedisCache.
 */
public class RedisCacheWriterFactory
{
  public CacheWriter createCacheWriter(RedisCache cache)
  {
    // A null cache fails the writer's checkNotNull with NullPointerException.
    return new RedisCacheWriter(cache);
  }
}
