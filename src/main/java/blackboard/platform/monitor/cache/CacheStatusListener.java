package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;

/**
 * Notified when a cache as a whole changes.
 */
@PublicAPI
public interface CacheStatusListener extends CacheMonitorListener
{
  void cacheDisposed(CacheStatusEvent event);

  void cacheEmptied(CacheStatusEvent event);

  /**
   * Also receives any status type other than DISPOSED and EMPTIED.
   */
  void cacheStatsUpdated(CacheStatusEvent event);
}
