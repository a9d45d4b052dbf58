/*
 * Monitor service for tasks whose getMonitor requires exactly one registered TaskMonitor.
 */
package blackboard.platform.monitor.task.impl;

import blackboard.platform.monitor.impl.AbstractMonitorService;
import blackboard.platform.monitor.task.TaskMonitor;
import blackboard.platform.monitor.task.TaskMonitorService;

import java.util.Iterator;

public class TaskMonitorServiceImpl
  extends AbstractMonitorService<TaskMonitor>
  implements TaskMonitorService
{
  public TaskMonitor getMonitor()
    throws IllegalArgumentException
  {
    // Two or more registered monitors is an error rather than a reason to pick one. With exactly
    // one, the iterator below yields it; with none, the method falls through to the final throw.
    if (getRegisteredMonitors().size() > 1) {
      throw new IllegalArgumentException("More than one task monitor defined!");
    }
    Iterator iterator = getRegisteredMonitors().iterator();
    if (iterator.hasNext()) {
      TaskMonitor monitor = (TaskMonitor)iterator.next();
      return monitor;
    }
    throw new IllegalArgumentException("No task monitors defined!");
  }
}
