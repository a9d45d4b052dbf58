package blackboard.platform.deployment.service;

import blackboard.platform.deployment.service.impl.DeploymentManagerImpl;

/**
 * Holds the single DeploymentManager; InternalDeploymentManagerFactory hands out the same instance
 * under its internal interface.
 */
public class DeploymentManagerFactory
{
  /**
   * Built when the class initialises, so every caller shares this one DeploymentManagerImpl.
   */
  protected static final DeploymentManager INSTANCE = new DeploymentManagerImpl();

  protected DeploymentManagerFactory()
  {
  }

  public static DeploymentManager getInstance()
  {
    return INSTANCE;
  }
}
