/*
 * Gives static access to the single DeploymentListAutoGenerator extension, and the private
 * constructor keeps it from being instantiated.
 */
package blackboard.platform.deployment.service;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * The registered DeploymentListAutoGenerator extension.
 */
public class DeploymentListAutoGeneratorFactory
{
  private DeploymentListAutoGeneratorFactory()
  {
  }

  public static DeploymentListAutoGenerator getInstance()
  {
    // Looks the extension up on each call; the cast requires the extension registered under that
    // point to implement DeploymentListAutoGenerator.
    return (DeploymentListAutoGenerator) ExtensionRegistryFactory.getInstance()
        .getExtension(DeploymentListAutoGenerator.EXTENSION_POINT);
  }
}
