/*
 * Returns the shared DeploymentManagerFactory INSTANCE cast to InternalDeploymentManager; the
 * private constructor prevents instantiation.
 */
package blackboard.platform.deployment.service.internal;

import blackboard.platform.deployment.service.DeploymentManagerFactory;

public final class InternalDeploymentManagerFactory extends DeploymentManagerFactory
{
  private InternalDeploymentManagerFactory()
  {}

  public static InternalDeploymentManager getInstance()
  {
    return (InternalDeploymentManager) INSTANCE;
  }
}
