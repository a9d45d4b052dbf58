/*
 * Writes cache status samples to mon_cache, at most one row per cache name per throttle interval.
 * cacheStatsUpdated compares the current clock time with that cache's last successful write, kept
 * in a name-to-millis map. When enough time has passed, it inserts ten columns taken from the
 * event's monitor. Emptied and disposed events are ignored.
 */
package blackboard.platform.monitor.service.impl;

import blackboard.db.DbUtil;
import blackboard.platform.monitor.cache.CacheStatusEvent;
import blackboard.platform.monitor.cache.CacheStatusListener;

import java.io.BufferedWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MonitorPersistCacheStatusListener extends AbstractMonitorListener implements CacheStatusListener
{
  /**
   * Constructor
   * @param throttle The minimum time between two persists of the same cache in milliseconds
   */
  public MonitorPersistCacheStatusListener(long throttle)
  {
    // The bindings below follow this column order: ts is parameter 1, cache_name is 2, and so on
    // through miss_count at 10.
    super("mon_cache", "ts", "cache_name", "disk_buf_size", "time_to_idle", "time_to_live",
          "disk_hit", "elem_in_mem", "event_count", "hit_count", "miss_count");

    _throttle = throttle;
    _cacheMap = new HashMap<String, Long>();
  }
  
  @Override
  public void cacheStatsUpdated(CacheStatusEvent event)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    try
    {
      long current = Calendar.getInstance().getTime().getTime();
  
      Long last = _cacheMap.get(event.getMonitor().getCacheName());
  
      // Example: with throttle 500 and a last write at 1000 ms, an event at 1400 ms is skipped and
      // one at 1500 ms is written, since the test is >=. The first event for a name always writes.
      if (last == null || (current - last) >= _throttle)
      {
        conn = MonitorConnectionUtil.getConnection();
        stmt = conn.prepareStatement(_insertSql);
        // The row's ts is the event's own timestamp, while the throttle uses the clock reading
        // taken above.
        stmt.setTimestamp(1, new Timestamp(event.getTimestamp()));
        stmt.setString(2, event.getMonitor().getCacheName());
        stmt.setInt(3, event.getMonitor().getDiskBufferSize());
        stmt.setLong(4, event.getMonitor().getTimeToIdle());
        stmt.setLong(5, event.getMonitor().getTimeToLive());
        stmt.setLong(6, event.getMonitor().getNumDiskHits());
        stmt.setLong(7, event.getMonitor().getNumElementsInMemory());
        stmt.setLong(8, event.getMonitor().getNumEvents());
        stmt.setLong(9, event.getMonitor().getNumHits());
        stmt.setLong(10, event.getMonitor().getNumMisses());
        stmt.execute();
        // The time is recorded only after execute succeeds, so a failed insert keeps the old value
        // and the next event tries again.
        _cacheMap.put(event.getMonitor().getCacheName(), current);
      }
    }
    catch (SQLException e)
    {
      // persistence failures are ignored
    }
    finally
    {
      // Only SQLException is swallowed; other runtime exceptions propagate, but the statement and
      // connection are still released here.
      DbUtil.close(stmt);
      MonitorConnectionUtil.releaseConnection(conn);
    }
  }

  @Override
  public void cacheEmptied(CacheStatusEvent event)
  {
    // no-op
  }

  @Override
  public void cacheDisposed(CacheStatusEvent event)
  {
    // no-op
  }
  
  public void close()
  {
    try
    {
      _out.close();
    }
    catch (Exception e)
    {
      // ignored
    }
  }
  
  private final Map<String, Long> _cacheMap;
  private final long _throttle;
  private BufferedWriter _out;
}
