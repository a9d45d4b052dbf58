/*
 * Holds one shared BasicLTIContentManager, built once when the class loads by wrapping
 * BasicLTIContentManagerImpl through TransactionInterfaceFactory.
 */
package blackboard.platform.blti;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.blti.impl.BasicLTIContentManagerImpl;

public class BasicLTIContentManagerFactory
{
  private static final BasicLTIContentManager INSTANCE = TransactionInterfaceFactory.getInstance(BasicLTIContentManager.class, new BasicLTIContentManagerImpl());
  
  /**
   * Every call returns the same object.
   */
  public static BasicLTIContentManager getInstance()
  {
    return INSTANCE;
  }
}
