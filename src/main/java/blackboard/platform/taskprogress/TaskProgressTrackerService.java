package blackboard.platform.taskprogress;

import blackboard.platform.log.LogServiceFactory;

/**
 * Tracks the progress of long-running tasks (e.g. a plug-in install run from the message queue).
 */
public interface TaskProgressTrackerService
{
  enum State
  {
    InProgress, Complete, Error
  }

  /**
   * Records that the task has done <code>completedSteps</code> steps and is now in the state,
   * with a (localized) description of its result so far.
   */
  void updateTaskProgress( String taskIdentifier, int completedSteps, State state, String taskResult );

  public static final class Factory
  {
    /** Records the progress in the default log. */
    private static final TaskProgressTrackerService INSTANCE = new TaskProgressTrackerService()
    {
      public void updateTaskProgress( String taskIdentifier, int completedSteps, State state, String taskResult )
      {
        // e.g. "Task t1: Complete after 5 steps: done"; a null taskResult prints as "null".
        LogServiceFactory.getInstance().logInfo( String.format( "Task %s: %s after %d steps: %s", taskIdentifier, state,
                                                                completedSteps, taskResult ) );
      }
    };

    private Factory()
    {
    }

    public static TaskProgressTrackerService getInstance()
    {
      return INSTANCE;
    }
  }
}
