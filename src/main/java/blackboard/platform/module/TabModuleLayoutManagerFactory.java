package blackboard.platform.module;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.module.impl.TabModuleLayoutManagerImpl;

/**
 * <p>
 * Description: <b>TabModuleLayoutManagerFactory</b> provides access to the 
 * TabModuleLayoutManager interface.
 * </p>
 */
public class TabModuleLayoutManagerFactory
{

  /**
   * Creates a new TabModuleLayoutManager instance.
   *
   * @return TabModuleLayoutManager the TabModuleLayoutManager instance
   */
  public static TabModuleLayoutManager getInstance()
  {
    // A new implementation and transaction proxy are made on every call; nothing is cached.
    return TransactionInterfaceFactory.getInstance(
      TabModuleLayoutManager.class, new TabModuleLayoutManagerImpl());
  }

}
