package blackboard.platform.navigation.tab;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.navigation.tab.impl.TabGroupManagerImpl;

/**
 * {@link TabGroupManager} factory taking care of transactions.
 */
public class TabGroupManagerFactory 
{
  /**
   * One shared instance for the whole JVM.
   */
  private static final TabGroupManager _manager;

  static
  {
    // The implementation is wrapped so that @Transaction on the interface is honoured; calling the
    // impl directly skips it.
    _manager = TransactionInterfaceFactory.getInstance(TabGroupManager.class, new TabGroupManagerImpl());
  }
  
  /**
   * Retrieves the instance of the TabGroupManager
   * @return  the instance of the TabGroupManager
   */
  public static TabGroupManager getInstance()
  {
    return _manager;
  }
}
