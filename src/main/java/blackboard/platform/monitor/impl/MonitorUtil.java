package blackboard.platform.monitor.impl;

import blackboard.platform.monitor.Monitor;
import blackboard.platform.monitor.MonitorService;

public final class MonitorUtil {
  private MonitorUtil() {}

  /**
   * Register a monitor with the service
   *
   * @param monitor the monitor to register
   * @param service the service to register it with
   * @return the monitor
   */
  public static <T extends Monitor<?>> T initMonitor(T monitor, MonitorService<T> service) {
    // Plain MonitorService instances are not tracked; the monitor is still returned.
    if (service instanceof MonitorServiceEx) {
      ((MonitorServiceEx<T>) service).addMonitor(monitor);
    }
    return monitor;
  }

  /**
   * Close the monitor
   *
   * @param monitor the monitor to close
   * @param service the service to remove it from
   */
  public static <T extends Monitor<?>> void closeMonitor(T monitor, MonitorService<T> service) {
    if (service instanceof MonitorServiceEx) {
      ((MonitorServiceEx<T>) service).removeMonitor(monitor);
    }
    // Removes from the service first, then closes, so the service no longer lists a closed
    // monitor.
    if (monitor instanceof MonitorEx) {
      ((MonitorEx) monitor).close();
    }
  }
}
