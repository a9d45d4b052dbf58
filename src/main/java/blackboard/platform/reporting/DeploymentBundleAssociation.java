package blackboard.platform.reporting;

import blackboard.persist.Id;

/**
 * A report bundle attached to a deployment.
 */
public class DeploymentBundleAssociation extends BundleAssociation
{
  /**
   * _deploymentId is declared by BundleAssociation; this class only adds its accessors.
   */
  public Id getDeploymentId()
  {
    return _deploymentId;
  }

  public void setDeploymentId(Id deploymentId)
  {
    _deploymentId = deploymentId;
  }
}
