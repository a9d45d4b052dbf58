/*
 * Listener called with an event for each thread found deadlocked.
 */
package blackboard.platform.monitor.thread;

import blackboard.platform.api.PublicAPI;

@PublicAPI
public abstract interface ThreadDeadlockListener
  extends ThreadMonitorListener
{
  public abstract void deadlockDetected(ThreadMonitorEvent event);
}
