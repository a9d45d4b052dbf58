/*
 * Holds one shared BasicLTIGlobalSettingsManager, created once at class load.
 */
package blackboard.platform.blti;

import blackboard.platform.blti.impl.BasicLTIGlobalSettingsManagerImpl;

public class BasicLTIGlobalSettingsManagerFactory
{
  /**
   * Built directly, without the TransactionInterfaceFactory wrapping the other manager factories
   * use.
   */
  private static final BasicLTIGlobalSettingsManager INSTANCE = new BasicLTIGlobalSettingsManagerImpl();
  
  public static BasicLTIGlobalSettingsManager getInstance()
  {
    return INSTANCE;
  }
}
