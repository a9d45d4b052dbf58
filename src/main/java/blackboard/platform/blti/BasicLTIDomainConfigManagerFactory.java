/*
 * Holds one shared BasicLTIDomainConfigManager, built once when the class loads by wrapping
 * BasicLTIDomainConfigManagerImpl through TransactionInterfaceFactory.
 */
package blackboard.platform.blti;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.blti.impl.BasicLTIDomainConfigManagerImpl;

public class BasicLTIDomainConfigManagerFactory
{
  private static final BasicLTIDomainConfigManager INSTANCE = TransactionInterfaceFactory.getInstance(BasicLTIDomainConfigManager.class, new BasicLTIDomainConfigManagerImpl());
  
  /**
   * Every call returns this same instance.
   */
  public static BasicLTIDomainConfigManager getInstance()
  {
    return INSTANCE;
  }
}
