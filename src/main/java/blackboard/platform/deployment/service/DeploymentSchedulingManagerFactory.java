/*
 * Creates the single DeploymentSchedulingManagerImpl when the class is initialized and hands that
 * same object to every caller of getInstance; the class cannot be instantiated.
 */
package blackboard.platform.deployment.service;

import blackboard.platform.deployment.service.impl.DeploymentSchedulingManagerImpl;

/**
 * Holds the single DeploymentSchedulingManager.
 */
public class DeploymentSchedulingManagerFactory
{
  private static final DeploymentSchedulingManager INSTANCE = new DeploymentSchedulingManagerImpl();

  private DeploymentSchedulingManagerFactory()
  {
  }

  public static DeploymentSchedulingManager getInstance()
  {
    return INSTANCE;
  }
}
