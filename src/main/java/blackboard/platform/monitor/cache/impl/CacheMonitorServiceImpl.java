/*
 * Keeps one CacheMonitorImpl per cache of the platform's cache manager. getCacheNames asks the
 * manager directly. getMonitor returns a registered monitor if there is one, and otherwise creates
 * a monitor, hooks it to the cache's notifications and registers it.
 */
package blackboard.platform.monitor.cache.impl;

import blackboard.persist.cache.CacheEhImpl;
import blackboard.platform.monitor.cache.CacheMonitor;
import blackboard.platform.monitor.cache.CacheMonitorService;
import blackboard.platform.monitor.impl.AbstractMonitorService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;

/**
 * Holds one {@link CacheMonitorImpl} per cache of the platform's cache manager; a cache's monitor
 * is made and registered with the cache the first time it is asked for.
 */
public class CacheMonitorServiceImpl extends AbstractMonitorService<CacheMonitor> implements CacheMonitorService
{
  public List<String> getCacheNames()
  {
    CacheManager manager = CacheManager.getCacheManager(CacheEhImpl.MANAGER_NAME);
    // With no manager of that name, the result is an empty list rather than null.
    if (null == manager)
    {
      return new ArrayList<String>();
    }
    // Copied into a new ArrayList, so callers may change the result.
    return new ArrayList<String>(Arrays.asList(manager.getCacheNames()));
  }

  /**
   * Synchronized, so two threads asking for the same unmonitored cache cannot both create and
   * register a monitor.
   */
  public synchronized CacheMonitor getMonitor(String cacheName) throws IllegalArgumentException
  {
    for (CacheMonitor monitor : getRegisteredMonitors())
    {
      if (monitor.getCacheName().equals(cacheName))
      {
        return monitor;
      }
    }
    CacheManager manager = CacheManager.getCacheManager(CacheEhImpl.MANAGER_NAME);
    Ehcache cache = (null == manager) ? null : manager.getEhcache(cacheName);
    if (null == cache)
    {
      // Also thrown when the cache manager itself is missing.
      throw new IllegalArgumentException("No cache named: " + cacheName);
    }
    CacheMonitorImpl monitor = new CacheMonitorImpl(cache);
    // Hooked to the cache before it is returned, so the monitor receives the cache's notifications
    // from the start.
    cache.getCacheEventNotificationService().registerListener(monitor);
    addMonitor(monitor);
    return monitor;
  }
}
