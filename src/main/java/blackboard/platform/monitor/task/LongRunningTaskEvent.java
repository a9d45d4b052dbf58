/*
 * Event for a Callable task, named by the task's toString(); the short constructor sets start time
 * -1 and incomplete, and getElapsedTime gives completion minus start time, or -1 until complete.
 */
package blackboard.platform.monitor.task;

import blackboard.platform.api.PublicAPI;

import java.util.concurrent.Callable;

@PublicAPI
public class LongRunningTaskEvent
  extends TaskMonitorEvent
{
  public LongRunningTaskEvent(TaskMonitor source, Callable<?> task)
  {
    this(source, task, -1L, false);
  }

  public LongRunningTaskEvent(TaskMonitor source, Callable<?> task, long startTime, boolean complete)
  {
    super(source, task.toString(), startTime, complete);
  }

  public long getElapsedTime()
  {
    if (isComplete()) {
      return getCompletionTime() - getStartTime();
    }
    return -1L;
  }
}
