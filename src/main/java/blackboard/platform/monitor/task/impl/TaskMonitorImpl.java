/*
 * Reports system tasks as they start and complete, and routes task events to listeners by type.
 * The constructor registers the new instance with the task monitor service. The two handle methods
 * build and fire an event only while isMonitoring() is true. fireEvent matches the event class
 * against the listener's interface, so a listener gets only the kinds of event it implements.
 */
package blackboard.platform.monitor.task.impl;

import blackboard.platform.monitor.impl.AbstractMonitor;
import blackboard.platform.monitor.impl.MonitorUtil;
import blackboard.platform.monitor.task.LongRunningTaskEvent;
import blackboard.platform.monitor.task.LongRunningTaskListener;
import blackboard.platform.monitor.task.SystemTaskEvent;
import blackboard.platform.monitor.task.SystemTaskListener;
import blackboard.platform.monitor.task.TaskMonitor;
import blackboard.platform.monitor.task.TaskMonitorEvent;
import blackboard.platform.monitor.task.TaskMonitorListener;
import blackboard.platform.monitor.task.TaskMonitorServiceFactory;

/**
 * Reports system (timer) tasks and long running tasks as they start and complete. It registers
 * itself with the task monitor service when created.
 */
public class TaskMonitorImpl extends AbstractMonitor<TaskMonitorEvent, TaskMonitorListener> implements TaskMonitor
{
  public TaskMonitorImpl()
  {
    // Runs during construction, so every new TaskMonitorImpl registers itself with the service
    // from TaskMonitorServiceFactory without any further call.
    MonitorUtil.initMonitor(this, TaskMonitorServiceFactory.getInstance());
  }

  public void handleSystemTaskStarted(String taskName)
  {
    // When monitoring is off, no event object is built at all.
    if (isMonitoring())
    {
      getMonitorSupport().fireEvent(new SystemTaskEvent(this, taskName));
    }
  }

  public void handleSystemTaskCompleted(String taskName, long startTime)
  {
    if (isMonitoring())
    {
      // Unlike the start event, this one also carries the start time the caller passes in and a
      // boolean argument. isComplete() in fireEvent then picks the listener method.
      getMonitorSupport().fireEvent(new SystemTaskEvent(this, taskName, startTime, true));
    }
  }

  /**
   * The event type and the listener type must both match one branch. A SystemTaskEvent sent to a
   * listener that implements only LongRunningTaskListener matches neither branch and is dropped
   * without error. A listener that implements both interfaces receives both kinds of event.
   */
  public void fireEvent(TaskMonitorEvent e, TaskMonitorListener l)
  {
    if (e instanceof SystemTaskEvent && l instanceof SystemTaskListener)
    {
      // A complete event calls systemTaskCompleted; any other calls systemTaskStarted.
      if (e.isComplete())
      {
        ((SystemTaskListener) l).systemTaskCompleted((SystemTaskEvent) e);
      }
      else
      {
        ((SystemTaskListener) l).systemTaskStarted((SystemTaskEvent) e);
      }
    }
    else if (e instanceof LongRunningTaskEvent && l instanceof LongRunningTaskListener)
    {
      // The same split applies here: a complete event calls longRunningTaskCompleted, and any
      // other calls longRunningTaskStarted.
      if (e.isComplete())
      {
        ((LongRunningTaskListener) l).longRunningTaskCompleted((LongRunningTaskEvent) e);
      }
      else
      {
        ((LongRunningTaskListener) l).longRunningTaskStarted((LongRunningTaskEvent) e);
      }
    }
  }
}
