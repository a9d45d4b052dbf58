package blackboard.platform.monitor;

import blackboard.platform.api.PublicAPI;

/**
 * A source of monitoring events that listeners register with.
 *
 * @param <L> the type of listener notified by this monitor.
 */
@PublicAPI
public interface Monitor<L extends MonitorListener>
{
  /**
   * @return true if this monitor is actively monitoring (it has listeners and is open).
   */
  public boolean isMonitoring();

  /**
   * @return the number of events fired to the listeners of this monitor.
   */
  public long getNumEvents();

  /**
   * Adding the first listener or removing the last one can change what isMonitoring returns.
   */
  public void addMonitorListener(L listener);

  public void removeMonitorListener(L listener);
}
