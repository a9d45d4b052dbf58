package blackboard.platform.navigation.tab;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.navigation.tab.impl.TabManagerImpl;

/**
 * TabManager factory.
 */
public class TabManagerFactory
{
  private static final TabManager _manager;
  
  static
  {
    // The proxy applies @Transaction on the interface methods; the impl alone does not.
    _manager = TransactionInterfaceFactory.getInstance(TabManager.class, new TabManagerImpl());
  }
  
  /** 
   * Retrieves the instance of the TabManager
   * @return  the instance of the TabManager
   */
  public static TabManager getInstance()
  {
    return _manager;
  }
}
