/*
 * Service contract for getting the single TaskMonitor, which throws IllegalArgumentException when
 * none can be returned.
 */
package blackboard.platform.monitor.task;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorService;

@PublicAPI
public abstract interface TaskMonitorService
  extends MonitorService<TaskMonitor>
{
  public abstract TaskMonitor getMonitor()
    throws IllegalArgumentException;
}
