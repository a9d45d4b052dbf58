/*
 * Holds one DomainManager, a DomainManagerImpl wrapped by TransactionInterfaceFactory when the
 * class loads, and returns that same instance to every caller.
 */
package blackboard.platform.security;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.security.impl.DomainManagerImpl;

public class DomainManagerFactory
{
  private static final DomainManager INSTANCE = TransactionInterfaceFactory.getInstance(DomainManager.class,
                                                                                      new DomainManagerImpl());

  public static DomainManager getInstance()
  {
    return INSTANCE;
  }
}
