/*
 * Holds one PeerDiscoveryManager, built once in the static initializer by passing a new
 * PeerDiscoveryManagerImpl to TransactionInterfaceFactory, and returns that same instance to every
 * caller.
 */
package blackboard.platform.discovery;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.discovery.impl.PeerDiscoveryManagerImpl;

public class PeerDiscoveryManagerFactory
{
  private static final PeerDiscoveryManager INSTANCE;

  static
  {
    INSTANCE = TransactionInterfaceFactory.getInstance(PeerDiscoveryManager.class, new PeerDiscoveryManagerImpl());
  }

  public static PeerDiscoveryManager getInstance()
  {
    return INSTANCE;
  }
}
