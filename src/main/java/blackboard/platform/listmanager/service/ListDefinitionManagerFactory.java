/*
 * Hands out one ListDefinitionManagerImpl, created when the class initialises and shared by every
 * caller of getInstance.
 */
package blackboard.platform.listmanager.service;

import blackboard.platform.listmanager.service.impl.ListDefinitionManagerImpl;

public class ListDefinitionManagerFactory
{
  private static final ListDefinitionManager INSTANCE = new ListDefinitionManagerImpl();

  public static ListDefinitionManager getInstance()
  {
    return INSTANCE;
  }
}
