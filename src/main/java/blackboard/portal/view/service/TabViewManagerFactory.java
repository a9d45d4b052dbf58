/*
 * Holds one TabViewClassManager, built once in the static initializer from a new
 * TabViewClassManagerImpl via TransactionInterfaceFactory; every getInstance call returns that
 * same object.
 */
package blackboard.portal.view.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.portal.view.service.impl.TabViewClassManagerImpl;

public class TabViewManagerFactory
{
  private static final TabViewClassManager _manager;

  static
  {
    _manager = TransactionInterfaceFactory.getInstance(TabViewClassManager.class,
        new TabViewClassManagerImpl());
  }

  public static TabViewClassManager getInstance()
  {
    return _manager;
  }
}
