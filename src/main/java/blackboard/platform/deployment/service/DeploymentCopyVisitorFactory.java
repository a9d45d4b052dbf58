/*
 * Gives static access to the DeploymentCopyVisitor extensions, and the private constructor keeps
 * it from being instantiated.
 */
package blackboard.platform.deployment.service;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

/**
 * The registered DeploymentCopyVisitor extensions.
 */
public class DeploymentCopyVisitorFactory
{
  private DeploymentCopyVisitorFactory()
  {
  }

  public static Collection<DeploymentCopyVisitor> getAll()
  {
    // Asks the registry anew on each call and returns its collection directly.
    return ExtensionRegistryFactory.getInstance().getExtensions(DeploymentCopyVisitor.EXTENSION_POINT);
  }
}
