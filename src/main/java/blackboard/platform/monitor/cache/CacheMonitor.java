/*
 * Read-only view of one cache's name, settings and statistics, with listener registration
 * inherited from Monitor.
 */
package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.Monitor;

/**
 * Monitor of one cache and its figures.
 */
@PublicAPI
public interface CacheMonitor extends Monitor<CacheMonitorListener>
{
  String getCacheName();

  /**
   * CacheMonitorImpl reports this in megabytes.
   */
  int getDiskBufferSize();

  /**
   * CacheMonitorImpl reads this and time to live, in seconds, from the cache configuration.
   */
  long getTimeToIdle();

  long getTimeToLive();

  long getNumDiskHits();

  long getNumElementsInMemory();

  long getNumHits();

  long getNumMisses();

  long getSize();
}
