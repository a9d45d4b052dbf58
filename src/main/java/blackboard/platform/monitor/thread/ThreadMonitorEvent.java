/*
 * Event from the thread monitor that carries a java.lang.management ThreadInfo snapshot.
 */
package blackboard.platform.monitor.thread;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorEvent;

import java.lang.management.ThreadInfo;

@PublicAPI
public class ThreadMonitorEvent
  extends MonitorEvent<ThreadMonitor>
{
  private static final long serialVersionUID = 1153065396119199005L;
  /**
   * The field is transient, so after Java deserialization it is null and getThreadInfo returns
   * null.
   */
  private final transient ThreadInfo _threadInfo;

  public ThreadMonitorEvent(ThreadMonitor source, ThreadInfo threadInfo)
  {
    super(source);

    this._threadInfo = threadInfo;
  }

  public ThreadInfo getThreadInfo()
  {
    return this._threadInfo;
  }
}
