/*
 * Holds one GroupModulePageManager, wrapped by TransactionInterfaceFactory around a
 * GroupModulePageManagerImpl when the class loads, and returns it from every getInstance call.
 */
package blackboard.platform.modulepage;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.modulepage.impl.GroupModulePageManagerImpl;

public class GroupModulePageManagerFactory {

  private static final GroupModulePageManager _manager = TransactionInterfaceFactory.getInstance(
      GroupModulePageManager.class, new GroupModulePageManagerImpl());
  
  public static GroupModulePageManager getInstance() {
    return _manager;
  }

}
