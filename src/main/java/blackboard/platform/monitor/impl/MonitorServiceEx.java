package blackboard.platform.monitor.impl;

import blackboard.platform.monitor.Monitor;
import blackboard.platform.monitor.MonitorService;

/**
 * Internal extension of {@link MonitorService}: services that monitors register with.
 */
public interface MonitorServiceEx<T extends Monitor<?>> extends MonitorService<T>
{
  /**
   * Makes the monitor one of the service's registered monitors.
   */
  void addMonitor(T monitor);

  void removeMonitor(T monitor);
}
