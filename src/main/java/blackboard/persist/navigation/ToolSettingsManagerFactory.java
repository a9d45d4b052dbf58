package blackboard.persist.navigation;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.persist.navigation.impl.ToolSettingsManagerImpl;

/**
 * Hands out one shared, transaction-wrapped manager per class loader.
 */
public class ToolSettingsManagerFactory
{
  /**
   * Holder idiom: the class loader initializes MANAGER lazily and thread-safely on first use.
   */
  private static class ToolSettingsManagerHolder
  {
    public static final ToolSettingsManager MANAGER = TransactionInterfaceFactory.getInstance(ToolSettingsManager.class, new ToolSettingsManagerImpl());
  }

  /**
   * Reading the holder in a static field initializer makes the holder load when the factory class
   * loads, so the lazy holder gains nothing here.
   */
  private static final ToolSettingsManager INSTANCE = ToolSettingsManagerHolder.MANAGER;

  /**
   * Returns an implementation of the <code>ToolSettingsManager</code> interface wrapped for transaction handling.
   *
   * @return A <code>ToolSettingsManager</code> instance.
   */
  public static ToolSettingsManager getInstance()
  {
    return INSTANCE;
  }
}
