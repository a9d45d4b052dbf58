/*
 * Timer task that, on each execute, obtains the scheduling manager from its factory and asks it to
 * run scheduled deployments. The constructor passes a fixed lock id to the SingletonTimerTask
 * superclass.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.platform.deployment.service.DeploymentSchedulingManager;
import blackboard.platform.deployment.service.DeploymentSchedulingManagerFactory;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.util.singleton.SingletonTimerTask;

/**
 * A BB task which periodically runs the scheduling manager to start or stop
 * deployments.
 */
@BackendProcess
public class DeploymentSchedulingTask extends SingletonTimerTask
{
  private static final String LOCK_ID = "bb.deployment.scheduling";

  public DeploymentSchedulingTask()
  {
    super(LOCK_ID);
  }

  @Override
  public void execute()
    throws Exception
  {
    // Fetching the manager on each run means whatever instance the factory returns at that moment
    // is used.
    DeploymentSchedulingManager manager = DeploymentSchedulingManagerFactory.getInstance();

    manager.runScheduledDeployments();
  }
}
