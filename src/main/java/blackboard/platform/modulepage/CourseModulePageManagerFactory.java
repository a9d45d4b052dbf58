/*
 * Holds one CourseModulePageManager, wrapped by TransactionInterfaceFactory around a
 * CourseModulePageManagerImpl when the class loads, and returns it from every getInstance call.
 */
package blackboard.platform.modulepage;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.modulepage.impl.CourseModulePageManagerImpl;

public class CourseModulePageManagerFactory {

  private static final CourseModulePageManager _manager = TransactionInterfaceFactory.getInstance(
      CourseModulePageManager.class, new CourseModulePageManagerImpl());
  
  public static CourseModulePageManager getInstance() {
    return _manager;
  }

}
