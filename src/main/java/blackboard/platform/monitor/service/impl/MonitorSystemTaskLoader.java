package blackboard.platform.monitor.service.impl;

import blackboard.db.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * MonitorSystemTaskLoader
 *
 */
public class MonitorSystemTaskLoader implements MonitorLoader
{

  /**
   * SELECT statement
   */
  private static final String SELECT_TASKNAMES = "SELECT DISTINCT name FROM mon_task";

  /**
   * SELECT statement
   */
  private static final String SELECT_BY_TASKNAME = "SELECT * FROM mon_task WHERE name = ? and ts >= ? and ts <= ? ORDER BY ts ASC";

  /**
   * Instance
   */
  private static final MonitorSystemTaskLoader INSTANCE = new MonitorSystemTaskLoader();

  /**
   * Private constructor
   */
  private MonitorSystemTaskLoader()
  {
  }

  /**
   * Returns the singleton instance
   * 
   * @return the singleton instance
   */
  public static MonitorSystemTaskLoader getInstance()
  {
    return INSTANCE;
  }

  /**
   * Load the list of task names.
   * 
   * @return a list of System Task names
   */
  public List<String> loadTaskNames()
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<String> dataList = new ArrayList<String>();

    try
    {
      conn = MonitorConnectionUtil.getConnection();
      // DISTINCT without ORDER BY leaves the order of names up to the database.
      stmt = conn.prepareStatement(SELECT_TASKNAMES);      
      rs = stmt.executeQuery();

      while(rs.next())
      {
        dataList.add(rs.getString("name"));
      }

    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Closing the statement also closes its result set, so the ResultSet is not closed
      // separately.
      DbUtil.close(stmt);
      MonitorConnectionUtil.releaseConnection(conn);
    }

    return dataList;    
  }
  
  /**
   * Loads a list of SystemTaskData
   * 
   * @param taskName
   * @param start
   * @param end
   * @return a list of SystemTaskData
   */
  public List<SystemTaskData> loadByTaskName(String taskName, Date start, Date end)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<SystemTaskData> dataList = new ArrayList<SystemTaskData>();

    // Errors are printed and swallowed; the caller cannot tell a failed query from a range with no
    // rows, as both can return an empty list.
    try
    {
      conn = MonitorConnectionUtil.getConnection();
      stmt = conn.prepareStatement(SELECT_BY_TASKNAME);
      // The name is matched exactly; a null taskName binds SQL NULL, and "name = NULL" matches no
      // row, so the list stays empty.
      stmt.setString(1, taskName);
      // The bounds are bound as Timestamp values, so the time of day in start and end is kept
      // for the ts comparison.
      stmt.setTimestamp(2, new Timestamp(start.getTime()));
      stmt.setTimestamp(3, new Timestamp(end.getTime()));
      rs = stmt.executeQuery();

      while(rs.next())
      {        
        SystemTaskData std = new SystemTaskData();
        std.setTimestamp(rs.getTimestamp("ts"));
        std.setTaskName(rs.getString("name"));
        // A null elapsed value reads as 0 through getInt.
        std.setElapsed(rs.getInt("elapsed"));
        dataList.add(std);
      }

    }
    catch(Exception e)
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
   * Internal SystemTaskData
   *
   */
  public static class SystemTaskData
  {
    private Timestamp _timestamp;
    private String _taskName;
    private int _elapsed;

    /**
     * Constructor
     */
    public SystemTaskData()
    {
      
    }
    
    /**
     * @param taskName the _taskName to set
     */
    public void setTaskName(String taskName)
    {
      this._taskName = taskName;
    }

    /**
     * @return the _taskName
     */
    public String getTaskName()
    {
      return _taskName;
    }

    /**
     * @param elapsed the _elapsed to set
     */
    public void setElapsed(int elapsed)
    {
      this._elapsed = elapsed;
    }

    /**
     * @return the _elapsed
     */
    public int getElapsed()
    {
      return _elapsed;
    }    

    /**
     * @param timestamp the _timestamp to set
     */
    public void setTimestamp(Timestamp timestamp)
    {
      this._timestamp = timestamp;
    }

    /**
     * @return the _timestamp
     */
    public Timestamp getTimestamp()
    {
      return _timestamp;
    }

  }
}
