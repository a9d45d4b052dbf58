/*
 * Event for a change to a cache as a whole. It carries only its type, and the cache's monitor is
 * its source.
 */
package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;

/**
 * A change of a cache as a whole.
 */
@PublicAPI
public class CacheStatusEvent extends CacheMonitorEvent
{
  private static final long serialVersionUID = 1L;

  public enum Type
  {
    DISPOSED, EMPTIED, STATS_UPDATED
  }

  private final Type _type;

  public CacheStatusEvent(CacheMonitor monitor, Type type)
  {
    super(monitor);
    _type = type;
  }

  public Type getType()
  {
    return _type;
  }
}
