/*
 * Marker type for the task monitor, a SingletonMonitor that dispatches to TaskMonitorListener
 * instances.
 */
package blackboard.platform.monitor.task;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.SingletonMonitor;

@PublicAPI
public abstract interface TaskMonitor
  extends SingletonMonitor<TaskMonitorListener>
{
}
