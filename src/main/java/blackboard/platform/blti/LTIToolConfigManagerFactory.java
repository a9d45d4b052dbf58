/*
 * Builds, when the class loads, the one LTIToolConfigManager every caller shares, a
 * LTIToolConfigManagerImpl passed through TransactionInterfaceFactory.
 */
package blackboard.platform.blti;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.blti.impl.LTIToolConfigManagerImpl;

public class LTIToolConfigManagerFactory
{
  private static final LTIToolConfigManager INSTANCE = TransactionInterfaceFactory.getInstance(LTIToolConfigManager.class, new LTIToolConfigManagerImpl());

  public static LTIToolConfigManager getInstance()
  {
    return INSTANCE;
  }
}
