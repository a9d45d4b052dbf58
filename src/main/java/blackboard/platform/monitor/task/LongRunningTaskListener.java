/*
 * Listener callbacks for the start and completion of a long-running task, each given a
 * LongRunningTaskEvent.
 */
package blackboard.platform.monitor.task;

import blackboard.platform.api.PublicAPI;

@PublicAPI
public abstract interface LongRunningTaskListener
  extends TaskMonitorListener
{
  public abstract void longRunningTaskStarted(LongRunningTaskEvent event);

  public abstract void longRunningTaskCompleted(LongRunningTaskEvent event);
}
