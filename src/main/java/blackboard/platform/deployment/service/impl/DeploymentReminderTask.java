/*
 * Runs the automatic deployment reminder pass as a timer task by fetching the reminder manager
 * from its factory and calling sendAutomaticReminders. SingletonTimerTask receives a fixed lock id
 * in the constructor.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.platform.deployment.service.DeploymentReminderManager;
import blackboard.platform.deployment.service.DeploymentReminderManagerFactory;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.util.singleton.SingletonTimerTask;

/**
 * Sends out reminder e-mails
 *
 */
@BackendProcess
public class DeploymentReminderTask extends SingletonTimerTask
{
    /**
     * The lock id passed to the superclass. Changing this string changes the lock name the task
     * registers under.
     */
    private static final String LOCK_ID = "bb.deployment.reminder";

    public DeploymentReminderTask()
    {
        super(LOCK_ID);
    }
    /**
     * @see blackboard.util.singleton.SingletonTimerTask#execute()
     */
    @Override
    public void execute() throws Exception
    {
      DeploymentReminderManager manager = DeploymentReminderManagerFactory.getInstance();
      // Uses the default asynchronous overload, so execute returns once the background e-mail
      // tasks are submitted and each reminder's lastSent is stored.
      manager.sendAutomaticReminders();
    }

}
