package blackboard.platform.monitor.impl;

import blackboard.platform.monitor.Monitor;
import blackboard.platform.monitor.MonitorListener;

/**
 * Internal extension of {@link Monitor}: monitors that can be closed.
 */
public interface MonitorEx<L extends MonitorListener> extends Monitor<L>
{
  /**
   * Close the monitor; a closed monitor fires no more events.
   */
  void close();

  /**
   * The count of listeners registered with this monitor.
   */
  int getNumListeners();
}
