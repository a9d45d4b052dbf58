/*
 * Service contract for inspecting JVM threads as a name list, a full dump or the deadlocked set,
 * and for reaching the single ThreadMonitor that ThreadMonitorTask fires events through.
 */
package blackboard.platform.monitor.thread;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorService;

import java.lang.management.ThreadInfo;
import java.util.List;

@PublicAPI
public abstract interface ThreadMonitorService
  extends MonitorService<ThreadMonitor>
{
  public abstract List<String> getThreadNames();

  public abstract List<ThreadInfo> getThreadDump();

  public abstract List<ThreadInfo> getDeadlockedThreads();

  public abstract ThreadMonitor getMonitor();
}
