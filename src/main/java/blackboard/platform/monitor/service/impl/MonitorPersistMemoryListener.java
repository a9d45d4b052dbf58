/*
 * Stores memory pool usage snapshots as rows in mon_memory, at most one per pool per throttle
 * interval. memoryStatsUpdated looks up the pool's last write time, and when enough time has
 * passed it inserts the init, used, max and committed figures from the event.
 */
package blackboard.platform.monitor.service.impl;

import blackboard.db.DbUtil;
import blackboard.platform.monitor.memory.MemoryMonitorEvent;
import blackboard.platform.monitor.memory.MemoryMonitorListener;

import java.io.BufferedWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MonitorPersistMemoryListener extends AbstractMonitorListener implements MemoryMonitorListener
{
  /**
   * Clock time of the last stored row for each pool name; a name with no entry is always written.
   */
  private final Map<String,Long> _poolMap;

  private BufferedWriter _out;
  
  private final long _throttle;

  public MonitorPersistMemoryListener(long throttle)
  {
    super("mon_memory", "ts", "pool_name", "mem_type", "init", "used", "max", "comm");
    _throttle = throttle;
    _poolMap = new HashMap<String,Long>();
  }

  public void memoryStatsUpdated(MemoryMonitorEvent event)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    
    try
    {
      long current = Calendar.getInstance().getTime().getTime();
      Long last = _poolMap.get(event.getPoolName());
      if(last == null || (current - last.longValue()) >= _throttle)
      {
        conn = MonitorConnectionUtil.getConnection();
        stmt = conn.prepareStatement(_insertSql);
        stmt.setTimestamp(1, new Timestamp(event.getTimestamp()));
        stmt.setString(2, event.getPoolName());
        // The memory type is stored as its enum constant name.
        stmt.setString(3, event.getMemoryType().name());
        // Init, used, max and committed follow the column order given to the base class.
        stmt.setLong(4, event.getMemoryUsage().getInit());
        stmt.setLong(5, event.getMemoryUsage().getUsed());
        stmt.setLong(6, event.getMemoryUsage().getMax());
        stmt.setLong(7, event.getMemoryUsage().getCommitted());
        
        stmt.execute();
  
        // This runs only after execute returns; any exception skips it and is swallowed.
        _poolMap.put(event.getPoolName(), current);
      }
    }
    catch(Exception e)
    {
    }
    finally
    {
      DbUtil.close(stmt);
      MonitorConnectionUtil.releaseConnection(conn);
    }
  }

  public void close()
  {
    try
    {
      _out.close();
    }
    catch(Exception x)
    {
    }
  }
}
