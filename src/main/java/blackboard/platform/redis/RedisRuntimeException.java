/*
 * Unchecked exception used across the Redis layer for connection and operation failures.
 */
package blackboard.platform.redis;

public class RedisRuntimeException extends RuntimeException
{

  private static final long serialVersionUID = -1349364878363595306L;

  /**
   * Used to wrap a lower-level failure, such as a lost connection, without adding a message.
   */
  public RedisRuntimeException(Throwable e)
  {
    super(e);
  }

  public RedisRuntimeException(String msg, Throwable e)
  {
    super(msg, e);
  }

  public RedisRuntimeException(String msg)
  {
    super(msg);
  }
}
