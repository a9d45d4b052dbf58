/*
 * Callbacks that a RedisCache invokes after each put or delete it sends to Redis.
 */
package blackboard.platform.redis;

import java.util.EventListener;

public interface RedisCacheEventListener extends EventListener
{
  /**
   * Called once per stored entry; a put of a null value stores nothing and fires no call.
   */
  void notifyEntryPut(RedisCache cache,String key, Object value);

  void notifyEntryDeleted(RedisCache cache,String key);
}
