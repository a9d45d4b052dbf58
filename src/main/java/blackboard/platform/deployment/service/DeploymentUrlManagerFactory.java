/*
 * Each getInstance call asks the extension registry for the extension at
 * DeploymentUrlManager.EXTENSION_POINT and casts it; the factory caches nothing.
 */
package blackboard.platform.deployment.service;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * The registered DeploymentUrlManager extension.
 */
public class DeploymentUrlManagerFactory
{
  private DeploymentUrlManagerFactory()
  {
  }

  public static DeploymentUrlManager getInstance()
  {
    return (DeploymentUrlManager) ExtensionRegistryFactory.getInstance()
        .getExtension(DeploymentUrlManager.EXTENSION_POINT);
  }
}
