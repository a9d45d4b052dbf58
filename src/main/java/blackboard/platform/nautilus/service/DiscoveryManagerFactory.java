package blackboard.platform.nautilus.service;

import blackboard.platform.nautilus.service.internal.InternalDiscoveryManagerFactory;

/**
 * Gives the manager through which tools register what users can discover.
 */
public class DiscoveryManagerFactory
{
  /**
   * Returns the same transaction-wrapped manager as InternalDiscoveryManagerFactory, through the
   * public interface.
   */
  public static DiscoveryManager getInstance()
  {
    return InternalDiscoveryManagerFactory.getInstance();
  }
}
