/*
 * Holds one TaskMonitorServiceImpl created at class initialization, so every getInstance call
 * returns that same service object.
 */
package blackboard.platform.monitor.task;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.task.impl.TaskMonitorServiceImpl;

@PublicAPI
public class TaskMonitorServiceFactory
{
  private static final TaskMonitorService INSTANCE = new TaskMonitorServiceImpl();

  public static TaskMonitorService getInstance()
  {
    return INSTANCE;
  }
}
