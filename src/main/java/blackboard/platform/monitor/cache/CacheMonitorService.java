/*
 * Finds cache monitors by cache name.
 */
package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorService;

import java.util.List;

/**
 * Holds one {@link CacheMonitor} per cache.
 */
@PublicAPI
public interface CacheMonitorService extends MonitorService<CacheMonitor>
{
  List<String> getCacheNames();

  /**
   * The implementation throws when no cache has that name.
   */
  CacheMonitor getMonitor(String cacheName) throws IllegalArgumentException;
}
