/*
 * Marker listener type for task events, registered with a TaskMonitor.
 */
package blackboard.platform.monitor.task;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorListener;

@PublicAPI
public abstract interface TaskMonitorListener
  extends MonitorListener
{
}
