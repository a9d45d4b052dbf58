/*
 * Marker listener type for thread events, registered with a ThreadMonitor.
 */
package blackboard.platform.monitor.thread;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorListener;

@PublicAPI
public abstract interface ThreadMonitorListener
  extends MonitorListener
{
}
