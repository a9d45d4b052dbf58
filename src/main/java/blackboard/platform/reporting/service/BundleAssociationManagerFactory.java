/*
 * Builds one BundleAssociationManagerImpl when the class initializes and hands that same object to
 * every getInstance caller.
 */
package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.BundleAssociationManagerImpl;

/**
 * Gives the single BundleAssociationManager of the application.
 */
public class BundleAssociationManagerFactory
{
  private static final BundleAssociationManager INSTANCE = new BundleAssociationManagerImpl();

  public static BundleAssociationManager getInstance()
  {
    return INSTANCE;
  }
}
