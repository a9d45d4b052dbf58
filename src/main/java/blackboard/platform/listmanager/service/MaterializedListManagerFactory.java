/*
 * Returns one MaterializedListManagerImpl, built at class initialisation and shared by every
 * caller.
 */
package blackboard.platform.listmanager.service;

import blackboard.platform.listmanager.service.impl.MaterializedListManagerImpl;

public class MaterializedListManagerFactory
{
  private static final MaterializedListManager INSTANCE = new MaterializedListManagerImpl();

  public static MaterializedListManager getInstance()
  {
    return INSTANCE;
  }
}
