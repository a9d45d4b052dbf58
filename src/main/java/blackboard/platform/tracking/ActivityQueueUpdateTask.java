package blackboard.platform.tracking;

import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.singleton.SingletonTimerTask;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * Task to update the activity queue.
 **/
@BackendProcess
public class ActivityQueueUpdateTask extends SingletonTimerTask
{
  /** The unique lock type id. */
  private static final String LOCK_ID = "bb.stats.queue_update";

  /**
   * Creates and instance of the task using the unique lock type id.
   */
  public ActivityQueueUpdateTask()
  {
    // The lock id passed to SingletonTimerTask, which by its name makes this a singleton task.
    super(LOCK_ID);
  }

  /**
   * Triggers the activity queue update.
   */
  public void execute()
  {
    try
    {
      // The procedure takes no parameters, so marshallParams binds nothing.
      new StoredProcedureQuery("activity_accumulator_update")
      {
        protected void marshallParams(CallableStatement stmt) throws SQLException, PersistenceException
        {
        }
      }.run();
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Error while executing activity_accumulator_update procedure", e);
      // The error is logged and also rethrown unchecked, so the failure still reaches the task
      // runner.
      throw new PersistenceRuntimeException(e);
    }
  }
}
