/*
 * One callback per element change type. CacheMonitorImpl picks the callback from the event's type
 * and sends UPDATED to elementUpdated.
 */
package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;

/**
 * Notified when an element of a cache changes.
 */
@PublicAPI
public interface CacheElementListener extends CacheMonitorListener
{
  void elementAdded(CacheElementEvent event);

  void elementEvicted(CacheElementEvent event);

  void elementExpired(CacheElementEvent event);

  void elementRemoved(CacheElementEvent event);

  void elementUpdated(CacheElementEvent event);
}
