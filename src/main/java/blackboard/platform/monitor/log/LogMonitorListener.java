package blackboard.platform.monitor.log;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorListener;

/**
 * LogMonitor Listener interface.
 *
 *
 */
@PublicAPI
public interface LogMonitorListener extends MonitorListener {
  /**
   * An error message was logged
   *
   * @param event
   */
  void errorLogged(LogMonitorEvent event);

  /**
   * A message was logged
   *
   * @param event
   */
  void messageLogged(LogMonitorEvent event);
}
