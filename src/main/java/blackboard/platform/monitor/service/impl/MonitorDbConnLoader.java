/*
 * Reads stored connection pool samples from mon_db_pool over a monitor connection. loadDatabaseIds
 * lists the distinct database ids. loadByDatabaseId returns one DbConnectionData per row for an id
 * within a time range, oldest first. Both methods release the connection in finally. On any
 * exception they print the stack trace and return the rows gathered so far, often an empty list.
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

public class MonitorDbConnLoader implements MonitorLoader
{
  /**
   * There is no ORDER BY, so ids come back in whatever order the database gives.
   */
  private static final String SELECT_DATABASE_IDS =
    "SELECT DISTINCT database_id FROM mon_db_pool";
  
  /**
   * Both bounds are inclusive: a row stamped exactly at start or at end is returned.
   */
  private static final String SELECT_BY_DATABASE_ID =
      "SELECT * FROM mon_db_pool WHERE database_id = ? and ts >= ? and ts <= ? ORDER BY ts ASC";
  
  /**
   * Single shared instance; the private constructor keeps it the only one.
   */
  private static final MonitorDbConnLoader INSTANCE = new MonitorDbConnLoader();
  
  /**
   * Plain holder for one mon_db_pool row, where the curr column lands in current; fields are null
   * or 0 until set.
   */
  public static class DbConnectionData
  {
    public void setCurrent(int current)
    {
      _current = current;
    }
    public int getCurrent()
    {
      return _current;
    }
    public void setMax(int max)
    {
      _max = max;
    }
    public int getMax()
    {
      return _max;
    }
    public void setMin(int min)
    {
      _min = min;
    }
    public int getMin()
    {
      return _min;
    }
    public void setSchemaId(String schemaId)
    {
      _schemaId = schemaId;
    }
    public String getSchemaId()
    {
      return _schemaId;
    }
    public void setDatabaseId(String databaseId)
    {
      _databaseId = databaseId;
    }
    public String getDatabaseId()
    {
      return _databaseId;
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
    private String _databaseId;
    private String _schemaId;
    private int _min;
    private int _current;
    private int _max;
  }
  
  public static MonitorDbConnLoader getInstance()
  {
    return INSTANCE;
  }
  
  private MonitorDbConnLoader()
  {
    // EMPTY!
  }
  
  /**
   * The list is created before the try, so even a failed query returns a non-null list.
   */
  public List<String> loadDatabaseIds()
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    List<String> dataList = new ArrayList<String>();
    try
    {
      conn = MonitorConnectionUtil.getConnection();
      stmt = conn.prepareStatement(SELECT_DATABASE_IDS);
      ResultSet rs = stmt.executeQuery();
      while (rs.next())
      {
        dataList.add(rs.getString("database_id"));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Runs on success and failure alike; under JDBC, closing the statement also closes its open
      // ResultSet.
      DbUtil.close(stmt);
      MonitorConnectionUtil.releaseConnection(conn);
    }
    return dataList;
  }

  /**
   * Example: with a null start, getTime throws inside the try, the catch absorbs it, and the
   * caller gets an empty list rather than an exception.
   */
  public List<DbConnectionData> loadByDatabaseId(String id, Date start, Date end)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    List<DbConnectionData> dataList = new ArrayList<DbConnectionData>();
    try
    {
      conn = MonitorConnectionUtil.getConnection();
      stmt = conn.prepareStatement(SELECT_BY_DATABASE_ID);
      stmt.setString(1, id);
      // Bounds are bound as timestamps, so the time of day in start and end is kept.
      stmt.setTimestamp(2, new Timestamp(start.getTime()));
      stmt.setTimestamp(3, new Timestamp(end.getTime()));
      ResultSet rs = stmt.executeQuery();
      while (rs.next())
      {
        DbConnectionData dcd = new DbConnectionData();
        dcd.setTimestamp(rs.getTimestamp("ts"));
        dcd.setDatabaseId(rs.getString("database_id"));
        dcd.setSchemaId(rs.getString("schema_id"));
        // getInt reads a NULL column as 0, so a missing min, curr or max looks the same as zero
        // here.
        dcd.setMin(rs.getInt("min"));
        dcd.setCurrent(rs.getInt("curr"));
        dcd.setMax(rs.getInt("max"));
        dataList.add(dcd);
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
}
