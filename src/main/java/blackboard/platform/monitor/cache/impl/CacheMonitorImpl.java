/*
 * Bridges one Ehcache cache to the monitor framework. The service registers an instance as the
 * cache's event listener. Each notify callback builds a CacheElementEvent or CacheStatusEvent, but
 * only while the monitor is monitoring, and passes it to the inherited monitor support. fireEvent
 * delivers one event to one listener, choosing the callback by event class, listener interface and
 * type. The getters read live values straight from the cache's configuration and statistics.
 */
package blackboard.platform.monitor.cache.impl;

import blackboard.platform.monitor.cache.CacheElementEvent;
import blackboard.platform.monitor.cache.CacheElementListener;
import blackboard.platform.monitor.cache.CacheMonitor;
import blackboard.platform.monitor.cache.CacheMonitorEvent;
import blackboard.platform.monitor.cache.CacheMonitorListener;
import blackboard.platform.monitor.cache.CacheStatusEvent;
import blackboard.platform.monitor.cache.CacheStatusListener;
import blackboard.platform.monitor.impl.AbstractMonitor;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

/**
 * Monitor of one Ehcache cache: registered as the cache's event listener, it turns the cache's
 * notifications into monitor events.
 */
public class CacheMonitorImpl extends AbstractMonitor<CacheMonitorEvent, CacheMonitorListener> implements CacheMonitor,
    CacheEventListener
{
  private final Ehcache _cache;

  public CacheMonitorImpl(Ehcache cache)
  {
    _cache = cache;
  }

  public String getCacheName()
  {
    return _cache.getName();
  }

  public int getDiskBufferSize()
  {
    // Megabytes, read from the cache configuration.
    return _cache.getCacheConfiguration().getDiskSpoolBufferSizeMB();
  }

  public long getTimeToIdle()
  {
    return _cache.getCacheConfiguration().getTimeToIdleSeconds();
  }

  public long getTimeToLive()
  {
    return _cache.getCacheConfiguration().getTimeToLiveSeconds();
  }

  public long getNumDiskHits()
  {
    return _cache.getStatistics().getOnDiskHits();
  }

  public long getNumElementsInMemory()
  {
    // Counts only elements held in memory, unlike getSize.
    return _cache.getMemoryStoreSize();
  }

  public long getNumHits()
  {
    return _cache.getStatistics().getCacheHits();
  }

  public long getNumMisses()
  {
    return _cache.getStatistics().getCacheMisses();
  }

  public long getSize()
  {
    return _cache.getSize();
  }

  public void fireEvent(CacheMonitorEvent e, CacheMonitorListener l)
  {
    // An event reaches a listener only if the listener implements the matching interface. For
    // example, a CacheStatusEvent sent to a listener that is only a CacheElementListener matches
    // neither branch and is dropped.
    if (e instanceof CacheElementEvent && l instanceof CacheElementListener)
    {
      CacheElementListener el = (CacheElementListener) l;
      CacheElementEvent ee = (CacheElementEvent) e;
      switch (ee.getType())
      {
        case ADDED:
          el.elementAdded(ee);
          break;
        case EVICTED:
          el.elementEvicted(ee);
          break;
        case EXPIRED:
          el.elementExpired(ee);
          break;
        case REMOVED:
          el.elementRemoved(ee);
          break;
        // The default branch handles UPDATED, the only type left.
        default:
          el.elementUpdated(ee);
      }
    }
    else if (e instanceof CacheStatusEvent && l instanceof CacheStatusListener)
    {
      CacheStatusListener sl = (CacheStatusListener) l;
      CacheStatusEvent se = (CacheStatusEvent) e;
      switch (se.getType())
      {
        case DISPOSED:
          sl.cacheDisposed(se);
          break;
        case EMPTIED:
          sl.cacheEmptied(se);
          break;
        // The default branch handles STATS_UPDATED, the only type left.
        default:
          sl.cacheStatsUpdated(se);
      }
    }
  }

  @Override
  public String getThreadPrefix()
  {
    // Adds the cache name. For a cache named users, the inherited prefix gains " (users)".
    return super.getThreadPrefix() + " (" + getCacheName() + ")";
  }

  private void fireElement(CacheElementEvent.Type type, Element element)
  {
    // Checked first, so no event is built, and no context is looked up in the MonitorEvent
    // constructor, while nothing is being monitored.
    if (isMonitoring())
    {
      // A null element gives a null key instead of a NullPointerException.
      getMonitorSupport().fireEvent(new CacheElementEvent(this, type, null == element ? null : element.getObjectKey()));
    }
  }

  private void fireStatus(CacheStatusEvent.Type type)
  {
    if (isMonitoring())
    {
      getMonitorSupport().fireEvent(new CacheStatusEvent(this, type));
    }
  }

  /**
   * Each Ehcache callback maps to one event type; a put is reported as ADDED.
   */
  public void notifyElementPut(Ehcache cache, Element element)
  {
    fireElement(CacheElementEvent.Type.ADDED, element);
  }

  public void notifyElementUpdated(Ehcache cache, Element element)
  {
    fireElement(CacheElementEvent.Type.UPDATED, element);
  }

  public void notifyElementRemoved(Ehcache cache, Element element)
  {
    fireElement(CacheElementEvent.Type.REMOVED, element);
  }

  public void notifyElementExpired(Ehcache cache, Element element)
  {
    fireElement(CacheElementEvent.Type.EXPIRED, element);
  }

  public void notifyElementEvicted(Ehcache cache, Element element)
  {
    fireElement(CacheElementEvent.Type.EVICTED, element);
  }

  public void notifyRemoveAll(Ehcache cache)
  {
    // Removing everything is reported as one EMPTIED status event, not one event per element.
    fireStatus(CacheStatusEvent.Type.EMPTIED);
  }

  public void dispose()
  {
    fireStatus(CacheStatusEvent.Type.DISPOSED);
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // Always refuses to clone, so a monitor stays a single instance tied to its one cache.
    throw new CloneNotSupportedException();
  }
}
