package blackboard.platform.nautilus.service.internal;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.nautilus.service.impl.DiscoveryManagerImpl;

/**
 * Gives the one discovery manager, wrapped so that its @Transaction methods run in transactions.
 */
public class InternalDiscoveryManagerFactory
{
  /**
   * The manager is built on the first getInstance call, exactly once; class initialization makes
   * this thread-safe without locking.
   */
  private static class Holder
  {
    static final InternalDiscoveryManager MANAGER =
        TransactionInterfaceFactory.getInstance( InternalDiscoveryManager.class, new DiscoveryManagerImpl() );
  }

  public static InternalDiscoveryManager getInstance()
  {
    return Holder.MANAGER;
  }
}
