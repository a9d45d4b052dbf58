package blackboard.platform.monitor.log;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.Monitor;

import java.util.Collection;

/**
 * Interface for implementing a LogMonitor.
 *
 *
 */
@PublicAPI
public interface LogMonitor extends Monitor<LogMonitorListener> {

  /**
   * Return the name of the log this monitor is
   * listening to.
   *
   * @return log name
   */
  String getLogName();

  /**
   * Return the filename for log this monitor is
   * listening to.
   *
   * @return filename
   */
  String getLogFilename();

  /**
   * Return the supported filter types
   *
   * @return supported filter types
   */
  Collection<LogMonitorEventFilter.Type> getSupportedFilters();
}
