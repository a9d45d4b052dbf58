package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorEvent;

/**
 * Base class of the events of a {@link CacheMonitor}.
 */
@PublicAPI
public abstract class CacheMonitorEvent extends MonitorEvent<CacheMonitor>
{
  private static final long serialVersionUID = 1L;

  /**
   * This is an abstract base, and cache monitors fire its subclasses CacheElementEvent and
   * CacheStatusEvent.
   */
  protected CacheMonitorEvent(CacheMonitor monitor)
  {
    super(monitor);
  }
}
