/*
 * Gives every caller the same DistributionManager. That manager is a DistributionManagerImpl
 * wrapped by TransactionInterfaceFactory.
 */
package blackboard.platform.nautilus.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.nautilus.service.impl.DistributionManagerImpl;

/**
 * Gives the manager that sends notifications through the distributors.
 */
public class DistributionManagerFactory
{
  /**
   * The manager is built when Holder is first loaded, which happens on the first getInstance call.
   * JVM class initialisation runs once, so concurrent first calls still share one instance.
   */
  private static class Holder
  {
    static final DistributionManager MANAGER =
        TransactionInterfaceFactory.getInstance( DistributionManager.class, new DistributionManagerImpl() );
  }

  public static DistributionManager getInstance()
  {
    return Holder.MANAGER;
  }
}
