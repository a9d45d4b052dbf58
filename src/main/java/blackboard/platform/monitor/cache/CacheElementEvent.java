/*
 * Event for a change to one cache element, carrying the kind of change and the element's key. The
 * key is transient, so it is lost when the event is serialized, while the type is kept.
 */
package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;

/**
 * A change of one element of a cache.
 */
@PublicAPI
public class CacheElementEvent extends CacheMonitorEvent
{
  private static final long serialVersionUID = 1L;

  public enum Type
  {
    ADDED, EVICTED, EXPIRED, REMOVED, UPDATED
  }

  private final Type _type;
  /**
   * Null when the cache reported no element.
   */
  private final transient Object _key;

  public CacheElementEvent(CacheMonitor monitor, Type type, Object key)
  {
    super(monitor);
    _type = type;
    _key = key;
  }

  public Type getType()
  {
    return _type;
  }

  public Object getKey()
  {
    return _key;
  }
}
