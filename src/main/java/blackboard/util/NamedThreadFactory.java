package blackboard.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named after their pool ("pool-name-1", "pool-name-2", ...), so thread dumps show
 * where a thread comes from.
 */
public class NamedThreadFactory implements ThreadFactory
{
  private final String _poolName;
  /**
   * Atomic, as a pool may create threads from several threads at once; the first thread is
   * numbered 1.
   */
  private final AtomicInteger _count = new AtomicInteger();

  public NamedThreadFactory( String poolName )
  {
    _poolName = poolName;
  }

  public Thread newThread( Runnable r )
  {
    return new Thread( r, _poolName + "-" + _count.incrementAndGet() );
  }
}
