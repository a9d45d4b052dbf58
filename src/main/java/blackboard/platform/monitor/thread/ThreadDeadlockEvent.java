/*
 * Thread monitor event for one deadlocked thread; ThreadMonitorTask fires one per deadlocked
 * ThreadInfo.
 */
package blackboard.platform.monitor.thread;

import blackboard.platform.api.PublicAPI;

import java.lang.management.ThreadInfo;

@PublicAPI
public class ThreadDeadlockEvent
  extends ThreadMonitorEvent
{
  public ThreadDeadlockEvent(ThreadMonitor source, ThreadInfo threadInfo)
  {
    super(source, threadInfo);
  }
}
