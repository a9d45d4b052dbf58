/*
 * Base event for task monitoring that carries a task name, a start time and a completion flag,
 * alongside the source monitor and timestamp held by MonitorEvent. The completion time is not
 * stored separately: once the event is complete, its own timestamp is reported as the completion
 * time. A value of -1 stands for a time that is not yet known.
 */
package blackboard.platform.monitor.task;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorEvent;

@PublicAPI
public class TaskMonitorEvent
  extends MonitorEvent<TaskMonitor>
  implements TaskInfo
{
  protected String _taskName;
  protected boolean _complete;
  protected long _startTime;

  public TaskMonitorEvent(TaskMonitor source, String taskName, long startTime, boolean complete)
  {
    super(source);
    this._startTime = startTime;
    this._complete = complete;
    this._taskName = taskName;
  }

  public String getTaskName()
  {
    return this._taskName;
  }

  public boolean isComplete()
  {
    return this._complete;
  }

  public long getStartTime()
  {
    return this._startTime;
  }

  public long getCompletionTime()
  {
    if (isComplete()) {
      return getTimestamp();
    }
    return -1L;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("{task");
    sb.append(" taskname=").append(this._taskName);
    sb.append("}");
    return sb.toString();
  }
}
