/*
 * Timer task that scans for deadlocked threads and fires one ThreadDeadlockEvent per deadlocked
 * thread through the thread monitor's listener support.
 */
package blackboard.platform.monitor.thread.impl;

import blackboard.platform.impl.services.task.BbTimerTask;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.monitor.thread.ThreadDeadlockEvent;
import blackboard.platform.monitor.thread.ThreadMonitorService;
import blackboard.platform.monitor.thread.ThreadMonitorServiceFactory;

import java.lang.management.ThreadInfo;
import java.util.List;

public class ThreadMonitorTask
  extends BbTimerTask
{
  private final ThreadMonitorService _threadMonitorService = ThreadMonitorServiceFactory.getInstance();

  public void run()
  {
    executeImmediate(this._threadMonitorService);
  }

  /**
   * Can also be called directly with any service, but that service's monitor must be a
   * ThreadMonitorImpl or the cast throws ClassCastException.
   */
  public static void executeImmediate(ThreadMonitorService threadMonitorService)
  {
    ThreadMonitorImpl monitor = (ThreadMonitorImpl)threadMonitorService.getMonitor();
    // Skips the thread scan entirely when no listener would receive the events.
    if (monitor.isListeningForDeadlocks()) {
      List<ThreadInfo> deadlocks = threadMonitorService.getDeadlockedThreads();
      for (ThreadInfo dead : deadlocks) {
        monitor.getMonitorSupport().fireEvent(new ThreadDeadlockEvent(monitor, dead));
      }
    }
  }

  public void init(TaskDescriptor td)
  {
  }
}
