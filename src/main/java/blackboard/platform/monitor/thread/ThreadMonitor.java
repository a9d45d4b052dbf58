/*
 * Marker type for the thread monitor, a SingletonMonitor that dispatches to ThreadMonitorListener
 * instances.
 */
package blackboard.platform.monitor.thread;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.SingletonMonitor;

@PublicAPI
public abstract interface ThreadMonitor
  extends SingletonMonitor<ThreadMonitorListener>
{
}
