/*
 * Stores database connection-pool usage as rows in the mon_db_pool table. The pool monitor calls
 * connectionAcquired or connectionReleased, and both go through recordEvent, which throttles per
 * database name and inserts one row using a connection from MonitorConnectionUtil. The
 * per-database time map is the only state shared between calls.
 */
package blackboard.platform.monitor.service.impl;

import blackboard.db.DbUtil;
import blackboard.platform.monitor.db.ConnectionMonitorEvent;
import blackboard.platform.monitor.db.ConnectionPoolListener;

import java.io.BufferedWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MonitorPersistDbConnListener extends AbstractMonitorListener implements ConnectionPoolListener
{
  /**
   * Clock time in milliseconds of the last successful insert, keyed by database name; a name with
   * no entry is always written.
   */
  private final Map<String,Long> _dbMap;

  private BufferedWriter _out;
  
  private final long _throttle;

  public MonitorPersistDbConnListener(long throttle)
  {
    // The table and column names go to the base class, and the six values bound in recordEvent
    // pair with these columns by position.
    super("mon_db_pool", "ts", "schema_id", "database_id", "min", "curr", "max");
    _throttle = throttle;
    _dbMap = new HashMap<String,Long>();
  }

  public void connectionAcquired(ConnectionMonitorEvent event)
  {
    recordEvent(event);
  }

  public void connectionReleased(ConnectionMonitorEvent event)
  {
    recordEvent(event);
  }
  
  private void recordEvent(ConnectionMonitorEvent event)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    try
    {
      long current = Calendar.getInstance().getTime().getTime();
      Long last = _dbMap.get(event.getDatabaseName());
      // Example with throttle 60000: the last write was at 1000 and an event comes at 30000, so
      // the difference is 29000 and the event is skipped; an event at 61000 gives 60000 and is
      // written. A throttle of 0 writes every event.
      if(last == null || (current - last.longValue()) >= _throttle)
      {
        conn = MonitorConnectionUtil.getConnection();
        stmt = conn.prepareStatement(_insertSql);
        stmt.setTimestamp(1, new Timestamp(event.getTimestamp()));
        stmt.setString(2, event.getDatabaseInstance());
        stmt.setString(3, event.getDatabaseName());
        stmt.setInt(4, event.getMinPoolSize());
        stmt.setInt(5, event.getConnectionUsage());
        stmt.setInt(6, event.getMaxPoolSize());
        
        stmt.execute();
  
        // This runs only after execute succeeds, so a failed insert leaves the old time and the
        // next event tries again.
        _dbMap.put(event.getDatabaseName(), current);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Runs whether or not an insert was attempted; stmt and conn are still null here when the
      // event was throttled.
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
