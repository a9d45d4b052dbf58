/*
 * Reads stored SQL statement samples from mon_db_sql. loadByDatabaseId selects the rows for one
 * database id whose ts lies between start and end inclusive, oldest first, and maps each to a
 * DbSqlData. The connection comes from MonitorConnectionUtil and is released in finally. On any
 * exception the stack trace is printed and the rows read so far are returned.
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

public class MonitorDbSqlLoader implements MonitorLoader
{
  private static final String SELECT_BY_DATABASE_ID =
      "SELECT * FROM mon_db_sql WHERE database_id = ? and ts >= ? and ts <= ? ORDER BY ts ASC";
  
  /**
   * Eager singleton; the private constructor keeps it the only instance.
   */
  private static final MonitorDbSqlLoader INSTANCE = new MonitorDbSqlLoader();
  
  /**
   * One mon_db_sql row: the statement text, its type string and elapsed value as stored, with the
   * row's schema, database and timestamp.
   */
  public static class DbSqlData
  {
    public void setElapsed(int elapsed)
    {
      _elapsed = elapsed;
    }
    public int getElapsed()
    {
      return _elapsed;
    }
    public void setSqlText(String sqlText)
    {
      _sqlText = sqlText;
    }
    public String getSqlText()
    {
      return _sqlText;
    }
    public void setType(String type)
    {
      _type = type;
    }
    public String getType()
    {
      return _type;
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
    private String _sqlText;
    private String _type;
    private int _elapsed;
  }
  
  public static MonitorDbSqlLoader getInstance()
  {
    return INSTANCE;
  }
  
  private MonitorDbSqlLoader()
  {
    // EMPTY!
  }

  public List<DbSqlData> loadByDatabaseId(String id, Date start, Date end)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    // The list is created before the try, so callers always get a list, never null, even when the
    // query fails.
    List<DbSqlData> dataList = new ArrayList<DbSqlData>();
    try
    {
      conn = MonitorConnectionUtil.getConnection();
      stmt = conn.prepareStatement(SELECT_BY_DATABASE_ID);
      stmt.setString(1, id);
      // Bound as Timestamp, so the time part of start and end narrows the range.
      stmt.setTimestamp(2, new Timestamp(start.getTime()));
      stmt.setTimestamp(3, new Timestamp(end.getTime()));
      ResultSet rs = stmt.executeQuery();
      while (rs.next())
      {
        DbSqlData dsd = new DbSqlData();
        dsd.setTimestamp(rs.getTimestamp("ts"));
        dsd.setDatabaseId(rs.getString("database_id"));
        dsd.setSchemaId(rs.getString("schema_id"));
        // getInt turns a NULL elapsed into 0.
        dsd.setElapsed(rs.getInt("elapsed"));
        dsd.setSqlText(rs.getString("sql_text"));
        dsd.setType(rs.getString("type"));
        dataList.add(dsd);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Runs on success and failure; closing the statement also closes the ResultSet still open
      // from the loop.
      DbUtil.close(stmt);
      MonitorConnectionUtil.releaseConnection(conn);
    }
    return dataList;
  }
}
