/*
 * Hands out one CacheMonitorServiceImpl created when the class loads, so every caller shares the
 * same registered monitors.
 */
package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.cache.impl.CacheMonitorServiceImpl;

@PublicAPI
public class CacheMonitorServiceFactory
{
  private static final CacheMonitorService INSTANCE = new CacheMonitorServiceImpl();

  public static CacheMonitorService getInstance()
  {
    return INSTANCE;
  }
}
