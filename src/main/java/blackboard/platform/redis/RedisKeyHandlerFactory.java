/*
 * Hands out the key encoder used for Redis keys.
 */
package blackboard.platform.redis;

import blackboard.platform.redis.impl.RandomPrefixKeyHandler;

public class RedisKeyHandlerFactory
{

  public static RedisKeyHandler getKeyEncoder()
  {
    // Each call creates a new handler, but the handlers all share one prefix.
    return new RandomPrefixKeyHandler();
  }

}
