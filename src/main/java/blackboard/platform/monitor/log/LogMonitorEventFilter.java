package blackboard.platform.monitor.log;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorEventFilter;

/**
 * Interface defining LogMonitorEventFilters.  Which are MonitorEventFilters.
 * This means linking the LogMonitorEvent to this filter.
 *
 *
 */
@PublicAPI
public interface LogMonitorEventFilter extends MonitorEventFilter<LogMonitorEvent> {
  // special constant indicating this filter should accept all threads.
  public static final long ALL_THREADS = -1;

  // special threadId/sessionKey constant.
  public static final long CURRENT_SESSION = 0;

  /**
   * Filter kinds a LogMonitor may report through getSupportedFilters.
   */
  enum Type {
    Regex, Thread, User, Verbosity
  };
}
