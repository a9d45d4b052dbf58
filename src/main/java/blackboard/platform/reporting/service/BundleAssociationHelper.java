package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.platform.reporting.BundleAssociation;
import blackboard.platform.reporting.DeploymentBundleAssociation;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.workctx.service.WorkContextInfoDbLoader;

/**
 * What a bundle run needs to know about the element a bundle is attached to.
 */
public abstract class BundleAssociationHelper
{
  /** The work context the reports of the association are archived in. */
  public abstract Id getWorkCtxIdForAssociatedElement();

  public static BundleAssociationHelper getInstance(BundleAssociation assoc)
  {
    if (assoc instanceof DeploymentBundleAssociation)
    {
      // Read once, when the helper is made; a later setDeploymentId on assoc does not affect it.
      final Id deploymentId = ((DeploymentBundleAssociation) assoc).getDeploymentId();
      return new BundleAssociationHelper()
      {
        @Override
        public Id getWorkCtxIdForAssociatedElement()
        {
          try
          {
            // Any failure, including a null result from the loader reaching getId, is wrapped in a
            // ReportingException.
            return WorkContextInfoDbLoader.Default.getInstance().loadByOwnerId(deploymentId).getId();
          }
          catch (Exception e)
          {
            throw new ReportingException(e);
          }
        }
      };
    }
    // Only deployment associations are supported; a null assoc throws NullPointerException here.
    throw new ReportingException("Unsupported bundle association: " + assoc.getClass().getName());
  }
}
