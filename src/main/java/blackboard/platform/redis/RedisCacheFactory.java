/*
 * Builds a new RedisCache for each call, with the given name and expiry.
 */
package blackboard.platform.redis;

public class RedisCacheFactory
{
  public RedisCache createRedisCache(String cacheName, final long expire){
    // Throws IllegalStateException if the name contains the "||" separator; an expire of -1 means
    // no expiry.
    return new RedisCache(cacheName, expire);
  }
}
