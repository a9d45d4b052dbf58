package blackboard.platform.navigation.tab;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.navigation.tab.impl.TabManagerExImpl;

/**
 * Wrapper class for extended TabManager-like interface
 */
public class TabManagerExFactory 
{
  private static final TabManagerEx _manager;
  
  static
  {
    // Callers must use this proxy rather than a new impl, or @Transaction on the update methods
    // has no effect.
    _manager = TransactionInterfaceFactory.getInstance(TabManagerEx.class, new TabManagerExImpl());
  }
  
  /** 
   * Retrieves the instance of the TabManagerEx
   * @return  the instance of the TabManagerEx
   */
  public static TabManagerEx getInstance()
  {
    return _manager;
  }
}
