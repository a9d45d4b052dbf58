/*
 * Returns a new database-backed lock manager on each call; nothing is cached.
 */
package blackboard.platform.sharablelock;

import blackboard.platform.sharablelock.impl.SharableLockManagerImpl;

public class SharableLockManagerFactory
{
  public static SharableLockManager getInstance()
  {
    return new SharableLockManagerImpl();
  }
}
