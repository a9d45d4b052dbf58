package blackboard.platform.monitor.log;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorService;

import java.util.List;

/**
 * Monitors are keyed by log name; getMonitor reuses an active registered one or creates and
 * registers one.
 */
@PublicAPI
public interface LogMonitorService extends MonitorService<LogMonitor> {
  /**
   * Return the currently supported log names
   *
   * @return List of log names
   */
  List<String> getSupportedLogNames();

  /**
   * Gets a LogMonitor for a log.  This returns the registered LogMonitor
   * if it is currently registered and active, or it will create and
   * register a new LogMonitor for the specified log.
   *
   * @param logName - name of the log to monitor
   * @return LogMonitor
   * @throws IllegalArgumentException if the logname is invalid
   */
  LogMonitor getMonitor(String logName) throws IllegalArgumentException;
}
