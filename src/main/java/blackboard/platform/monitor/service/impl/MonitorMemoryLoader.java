/*
 * Reads stored memory pool samples from mon_memory. loadPoolNames lists the distinct pool names
 * recorded. loadByPoolName returns one MemoryData per row for a pool whose ts lies between start
 * and end inclusive, oldest first. Each method borrows a connection from MonitorConnectionUtil and
 * returns it in finally. Any exception is printed and the list built so far is returned, so
 * callers never receive null.
 */
package blackboard.platform.monitor.service.impl;

import blackboard.db.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MonitorMemoryLoader implements MonitorLoader
{
  /**
   * There is no ORDER BY, so pool names arrive in whatever order the database returns.
   */
  private static final String SELECT_POOLNAMES =
      "SELECT DISTINCT pool_name FROM mon_memory";

  private static final String SELECT_BY_POOLNAME =
      "SELECT * FROM mon_memory WHERE pool_name = ? and ts >= ? and ts <= ? ORDER BY ts ASC";

  /**
   * Eager singleton behind a private constructor.
   */
  private static final MonitorMemoryLoader INSTANCE = new MonitorMemoryLoader();

  /**
   * One mon_memory row: the pool name, the memory type as its stored string, and the init, used,
   * max and committed sizes as longs. The comm column fills committed.
   */
  public static class MemoryData
  {
    public void setInit(long init)
    {
      _init = init;
    }

    public long getInit()
    {
      return _init;
    }

    public void setUsed(long used)
    {
      _used = used;
    }

    public long getUsed()
    {
      return _used;
    }

    public void setMax(long max)
    {
      _max = max;
    }

    public long getMax()
    {
      return _max;
    }

    public void setCommitted(long committed)
    {
      _committed = committed;
    }

    public long getCommitted()
    {
      return _committed;
    }

    public void setMemType(String memType)
    {
      _memType = memType;
    }

    public String getMemType()
    {
      return _memType;
    }

    public void setPoolName(String poolName)
    {
      _poolName = poolName;
    }

    public String getPoolName()
    {
      return _poolName;
    }

    public void setTimestamp(Timestamp ts)
    {
      _ts = ts;
    }

    public Timestamp getTimestamp()
    {
      return _ts;
    }

    private Timestamp _ts;
    private String _poolName;
    private String _memType;
    private long _init;
    private long _used;
    private long _max;
    private long _committed;
  }

  public static MonitorMemoryLoader getInstance()
  {
    return INSTANCE;
  }

  private MonitorMemoryLoader()
  {
    // EMPTY!
  }

  /**
   * Gives the names that loadByPoolName accepts; an empty table and a failed query both yield an
   * empty list.
   */
  public List<String> loadPoolNames()
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    List<String> dataList = new ArrayList<String>();
    try
    {
      conn = MonitorConnectionUtil.getConnection();
      stmt = conn.prepareStatement(SELECT_POOLNAMES);
      ResultSet rs = stmt.executeQuery();
      while (rs.next())
      {
        dataList.add(rs.getString("pool_name"));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      DbUtil.close(stmt);
      MonitorConnectionUtil.releaseConnection(conn);
    }
    return dataList;
  }

  /**
   * Example: a pool with start at 1000 ms and end at 2000 ms selects the rows stamped 1000 through
   * 2000 ms inclusive, ordered oldest first.
   */
  public List<MemoryData> loadByPoolName(String pool, Date start, Date end)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    List<MemoryData> dataList = new ArrayList<MemoryData>();
    try
    {
      conn = MonitorConnectionUtil.getConnection();
      stmt = conn.prepareStatement(SELECT_BY_POOLNAME);
      stmt.setString(1, pool);
      // The range is bound as timestamps, so sub-day precision in start and end is kept.
      stmt.setTimestamp(2, new Timestamp(start.getTime()));
      stmt.setTimestamp(3, new Timestamp(end.getTime()));
      ResultSet rs = stmt.executeQuery();
      while (rs.next())
      {
        MemoryData md = new MemoryData();
        md.setTimestamp(rs.getTimestamp("ts"));
        md.setPoolName(rs.getString("pool_name"));
        // The type stays the stored string; it is not turned back into a MemoryType value.
        md.setMemType(rs.getString("mem_type"));
        // Sizes are read as long, as they are stored; NULL reads as 0.
        md.setInit(rs.getLong("init"));
        md.setUsed(rs.getLong("used"));
        md.setMax(rs.getLong("max"));
        md.setCommitted(rs.getLong("comm"));
        dataList.add(md);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      DbUtil.close(stmt);
      // Closing the statement also closes its ResultSet; the connection is released whether or not
      // the query succeeded.
      MonitorConnectionUtil.releaseConnection(conn);
    }
    return dataList;
  }
}
