/*
 * Runs one pass of deployment scheduling by stopping every deployment the loader lists as due to
 * stop, then starting every deployment listed as due to start. Each deployment is handled
 * separately, and a mail notification reports success or failure. When a stop or start throws, the
 * error is logged, a failure notice is sent, and the matching scheduled date is cleared and saved.
 * Subclasses can supply a different deployment manager through the protected getter.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.service.DeploymentSchedulingManager;
import blackboard.platform.deployment.service.internal.DeploymentDbLoader;
import blackboard.platform.deployment.service.internal.DeploymentMailUtil;
import blackboard.platform.deployment.service.internal.DeploymentReport;
import blackboard.platform.deployment.service.internal.DeploymentStartStopNotification;
import blackboard.platform.deployment.service.internal.InternalDeploymentManager;
import blackboard.platform.deployment.service.internal.InternalDeploymentManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.List;

/**
 * Scheduler which runs scheduled deployments.
 */
public class DeploymentSchedulingManagerImpl implements DeploymentSchedulingManager
{

  /**
   * @see blackboard.platform.deployment.service.DeploymentSchedulingManager#runScheduledDeployments()
   */
  @Override
  public void runScheduledDeployments()
  {
    // Stop and start each have their own try, so an exception while stopping is logged and the
    // start pass still runs.
    try
    {
      stopScheduledDeployments();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Unexpected exception while stopping scheduled deployments", e);
    }

    try
    {
      startScheduledDeployments();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Unexpected exception while starting scheduled deployments", e);
    }

  }

  public void stopScheduledDeployments()
    throws PersistenceException
  {
    DeploymentDbLoader deploymentLoader = DeploymentDbLoader.Default.getInstance();

    List<Deployment> deploymentsToStop = deploymentLoader.loadScheduledToStop();

    for (Deployment deployment : deploymentsToStop)
      stopDeployment(deployment);
  }

  private void stopDeployment(Deployment deployment)
  {
    // The manager comes from the overridable getter on every call rather than being held in a
    // field.
    InternalDeploymentManager deploymentMgr = getInternalDeploymentManager();

    try
    {
      // The success notice is sent only after stopDeployment returns without throwing.
      deploymentMgr.stopDeployment(deployment.getId());
      sendNotification(deployment, DeploymentStartStopNotification.Action.Stop, true);
    }
    catch (Exception e)
    {
      String extra = "";
      // The log text names the deployment only when one is present; otherwise it ends with an
      // empty suffix.
      if (deployment != null)
        extra = deployment.getName() + "(" + deployment.getId().toExternalString() + ")";
      LogServiceFactory.getInstance().logError("Failed to stop deployment " + extra, e);

      if (deployment != null)
      {
        sendNotification(deployment, DeploymentStartStopNotification.Action.Stop, false);

        // Clearing the end date and persisting it drops the schedule for this deployment. If
        // updateDeployment throws here, the exception is not caught in this method, so it ends the
        // loop and reaches runScheduledDeployments' handler.
        deployment.setScheduledEndDate(null);
        deploymentMgr.updateDeployment(deployment);
      }
    }
  }

  public void startScheduledDeployments()
    throws PersistenceException
  {
    DeploymentDbLoader deploymentLoader = DeploymentDbLoader.Default.getInstance();

    List<Deployment> deploymentsToStart = deploymentLoader.loadScheduledToStart();

    for (Deployment deployment : deploymentsToStart)
      startDeployment(deployment);
  }

  private void startDeployment(Deployment deployment)
  {
    InternalDeploymentManager deploymentMgr = getInternalDeploymentManager();

    try
    {
      DeploymentReport report = deploymentMgr.startDeployment(deployment.getId());

      // Success here comes from the report rather than from the absence of an exception. A start
      // that returns an unsuccessful report sends a failure notice but keeps its scheduled start
      // date.
      sendNotification(deployment, DeploymentStartStopNotification.Action.Start, report.getIsSuccessfulDeployment());
    }
    catch (Exception e)
    {
      String extra = "";
      if (deployment != null)
        extra = deployment.getName() + "(" + deployment.getId().toExternalString() + ")";
      LogServiceFactory.getInstance().logError("Failed to start deployment " + extra, e);

      if (deployment != null)
      {
        sendNotification(deployment, DeploymentStartStopNotification.Action.Start, false);

        // A start that throws has its scheduled start date cleared and saved, the counterpart of
        // the stop path.
        deployment.setScheduledStartDate(null);
        deploymentMgr.updateDeployment(deployment);
      }
    }
  }

  /**
   * @return The deployment manager to use to start and stop deployments.
   */
  protected InternalDeploymentManager getInternalDeploymentManager()
  {
    return InternalDeploymentManagerFactory.getInstance();
  }

  private void sendNotification(Deployment deployment, DeploymentStartStopNotification.Action action, boolean success)
  {
    DeploymentMailUtil.sendNotification(new DeploymentStartStopNotification(deployment, action, success));
  }

}
