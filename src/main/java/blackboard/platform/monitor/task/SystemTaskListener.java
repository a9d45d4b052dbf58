/*
 * Listener callbacks for the start and completion of a system task, each given a SystemTaskEvent.
 */
package blackboard.platform.monitor.task;

import blackboard.platform.api.PublicAPI;

@PublicAPI
public abstract interface SystemTaskListener
  extends TaskMonitorListener
{
  public abstract void systemTaskStarted(SystemTaskEvent event);

  public abstract void systemTaskCompleted(SystemTaskEvent event);
}
