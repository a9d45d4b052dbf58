package blackboard.platform.deployment.service;

import blackboard.platform.deployment.Deployment;

/**
 * Extension told when a deployment is copied, to copy what it keeps about the deployment.
 */
public interface DeploymentCopyVisitor
{
  /**
   * Extensions register under this id, and the factory looks them up by it.
   */
  String EXTENSION_POINT = "blackboard.platform.deploymentCopyVisitor";

  void visit(Deployment source, Deployment copy);
}
