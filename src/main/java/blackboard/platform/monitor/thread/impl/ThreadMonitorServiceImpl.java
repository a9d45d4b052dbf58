/*
 * Reads thread data from the platform ThreadMXBean on every call, so nothing is stored between
 * calls. It also creates the single ThreadMonitorImpl and registers it in the constructor, and
 * getMonitor returns that same instance.
 */
package blackboard.platform.monitor.thread.impl;

import blackboard.platform.monitor.impl.AbstractMonitorService;
import blackboard.platform.monitor.thread.ThreadMonitor;
import blackboard.platform.monitor.thread.ThreadMonitorService;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Thread information of the JVM and the single {@link ThreadMonitorImpl} that reports deadlocks.
 */
public class ThreadMonitorServiceImpl extends AbstractMonitorService<ThreadMonitor> implements ThreadMonitorService
{
  private final ThreadMonitorImpl _monitor = new ThreadMonitorImpl();

  public ThreadMonitorServiceImpl()
  {
    addMonitor(_monitor);
  }

  public List<String> getThreadNames()
  {
    List<String> names = new ArrayList<String>();
    // Takes a fresh dump on each call. The names are those of the threads alive at that moment, in
    // dump order.
    for (ThreadInfo info : getThreadDump())
    {
      names.add(info.getThreadName());
    }
    return names;
  }

  public List<ThreadInfo> getThreadDump()
  {
    // Passing false twice skips collecting locked monitors and locked synchronizers, so each
    // ThreadInfo carries stack traces without lock detail.
    return Arrays.asList(ManagementFactory.getThreadMXBean().dumpAllThreads(false, false));
  }

  public List<ThreadInfo> getDeadlockedThreads()
  {
    ThreadMXBean mx = ManagementFactory.getThreadMXBean();
    // The bean returns null rather than an empty array when no threads are deadlocked.
    long[] ids = mx.findDeadlockedThreads();
    if (null == ids)
    {
      // An empty list, not null, so callers can iterate without a check.
      return new ArrayList<ThreadInfo>();
    }
    // Integer.MAX_VALUE asks for the full stack of each thread. An entry can be null if that
    // thread ended after the deadlock check.
    return Arrays.asList(mx.getThreadInfo(ids, Integer.MAX_VALUE));
  }

  public ThreadMonitor getMonitor()
  {
    return _monitor;
  }
}
