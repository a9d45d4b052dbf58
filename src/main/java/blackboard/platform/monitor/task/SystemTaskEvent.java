package blackboard.platform.monitor.task;

import blackboard.platform.api.PublicAPI;

@PublicAPI
public class SystemTaskEvent
  extends TaskMonitorEvent
{
  public SystemTaskEvent(TaskMonitor source, String taskName, long startTime, boolean complete)
  {
    super(source, taskName, startTime, complete);
  }

  /**
   * Marks the task as started at this event's own timestamp, in place of the -1 placeholder.
   */
  public SystemTaskEvent(TaskMonitor source, String taskName)
  {
    this(source, taskName, -1L, false);
    // The task is considered started when this event is created
    this._startTime = getTimestamp();
  }
}
