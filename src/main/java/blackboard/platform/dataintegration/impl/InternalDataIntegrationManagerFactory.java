/*
 * An instance getInstance, unlike the static ones of the other factories, returning one
 * DataIntegrationManagerImpl created at class load and shared by all callers.
 */
package blackboard.platform.dataintegration.impl;

import blackboard.platform.dataintegration.DataIntegrationManager;

/**
 * Extension (point "blackboard.platform.internalDataIntegrationManagerFactory") that gives the
 * DataIntegrationManager.
 */
public class InternalDataIntegrationManagerFactory
{
  private static final DataIntegrationManager INSTANCE = new DataIntegrationManagerImpl();

  public DataIntegrationManager getInstance()
  {
    return INSTANCE;
  }
}
