package blackboard.platform.deployment.service;

import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Response;

/**
 * Builds the links that recipients follow to answer a deployment.
 */
public interface DeploymentUrlManager
{
  String EXTENSION_POINT = "blackboard.platform.deploymentUrlManager";

  /**
   * One link per recipient. The Response says whom, within the deployment, it is built for.
   */
  String getEmailUrl(Deployment deployment, Response response);
}
