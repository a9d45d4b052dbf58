/*
 * Thread monitor that delivers events only to ThreadDeadlockListener instances and counts how many
 * of them are registered. That count, together with the monitoring state from AbstractMonitor,
 * tells ThreadMonitorTask whether a deadlock scan is worth running at all.
 */
package blackboard.platform.monitor.thread.impl;

import blackboard.platform.monitor.impl.AbstractMonitor;
import blackboard.platform.monitor.thread.ThreadDeadlockListener;
import blackboard.platform.monitor.thread.ThreadMonitor;
import blackboard.platform.monitor.thread.ThreadMonitorEvent;
import blackboard.platform.monitor.thread.ThreadMonitorListener;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class ThreadMonitorImpl
  extends AbstractMonitor<ThreadMonitorEvent, ThreadMonitorListener>
  implements ThreadMonitor
{
  /**
   * Moves up on each add call and down on each remove call for a deadlock listener; other listener
   * types leave it unchanged.
   */
  private int _deadlockListeners = 0;

  /**
   * Uses the platform ThreadMXBean; this single-id lookup returns the current thread's state
   * without a stack trace.
   */
  public ThreadInfo getCurrentThreadInfo()
  {
    ThreadMXBean mx = ManagementFactory.getThreadMXBean();
    return mx.getThreadInfo(Thread.currentThread().getId());
  }

  /**
   * Every event is dispatched as a deadlock notification, so listeners that are not a
   * ThreadDeadlockListener are skipped.
   */
  public void fireEvent(ThreadMonitorEvent e, ThreadMonitorListener l)
  {
    if (l instanceof ThreadDeadlockListener) {
      ((ThreadDeadlockListener)l).deadlockDetected(e);
    }
  }

  public void addMonitorListener(ThreadMonitorListener listener)
  {
    super.addMonitorListener(listener);
    if ((listener instanceof ThreadDeadlockListener)) {
      this._deadlockListeners += 1;
    }
  }

  public void removeMonitorListener(ThreadMonitorListener listener)
  {
    super.removeMonitorListener(listener);
    if ((listener instanceof ThreadDeadlockListener))
      this._deadlockListeners -= 1;
  }

  public boolean isListeningForDeadlocks()
  {
    // Returns false when monitoring is off or no deadlock listener remains, so the periodic task
    // skips calling getDeadlockedThreads.
    return (isMonitoring()) && (this._deadlockListeners > 0);
  }
}
