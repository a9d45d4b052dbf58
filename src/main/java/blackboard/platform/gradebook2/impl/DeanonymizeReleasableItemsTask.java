/*
 * Backend timer task that asks the gradebook manager, without security checks, to deanonymize all
 * releasable items. The lock id passed to SingletonTimerTask names the task, and any exception is
 * logged with its message and swallowed inside execute.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.singleton.SingletonTimerTask;

@BackendProcess
public class DeanonymizeReleasableItemsTask extends SingletonTimerTask
{
  private static final String LOCK_ID = "bb.deanonymize.releasable.items.task";
  
  public DeanonymizeReleasableItemsTask()
  {
    super(LOCK_ID);
  }

  @Override
  public void execute() throws Exception
  {
    try
    {
      GradebookManagerFactory.getInstanceWithoutSecurityCheck().deanonymizeAllReleasableItems();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error occurred in DeanonymizeReleasableItemsTask: " + e.getMessage(), e);
    }
  }
}
