package blackboard.platform.navigation.tab;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.navigation.tab.impl.TabGroupManagerExImpl;

/**
 * Factory class for extended TabGroupManager functions that use parallel group-list that contains IDs
 */
public class TabGroupManagerExFactory 
{
  /**
   * One shared instance for the whole JVM.
   */
  private static final TabGroupManagerEx _manager;

  static
  {
    // Built once at class load; callers get the transaction proxy, so @Transaction on save takes
    // effect only through this instance.
    _manager = TransactionInterfaceFactory.getInstance(TabGroupManagerEx.class, new TabGroupManagerExImpl());
  }
  
  /**
   * Retrieves the instance of the TabGroupManagerEx
   * @return  the instance of the TabGroupManagerEx
   */
  public static TabGroupManagerEx getInstance()
  {
    return _manager;
  }
}
