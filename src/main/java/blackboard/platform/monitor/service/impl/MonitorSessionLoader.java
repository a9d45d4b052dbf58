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
 * MonitorSessionLoader
 *
 */
public class MonitorSessionLoader implements MonitorLoader
{

  /**
   * SELECT statement
   */
  private static final String SELECT_BY_LASTACCESS = "SELECT * FROM mon_session WHERE last_access >= ? and last_access <= ? ORDER BY last_access ASC";

  /**
   * Instance
   */
  private static final MonitorSessionLoader INSTANCE = new MonitorSessionLoader();

  /**
   * Private constructor
   */
  private MonitorSessionLoader()
  {
  }

  /**
   * Returns the singleton instance
   * 
   * @return the singleton instance
   */
  public static MonitorSessionLoader getInstance()
  {
    return INSTANCE;
  }

  /**
   * Loads a list of SessionData
   * 
   * @param start
   * @param end
   * @return a list of SessionData
   */
  public List<SessionData> loadByLastAccess(Date start, Date end)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<SessionData> dataList = new ArrayList<SessionData>();

    // Any failure, including a null start or end, is only printed, and the caller gets whatever
    // rows were read so far, possibly an empty list, never an exception.
    try
    {
      conn = MonitorConnectionUtil.getConnection();
      stmt = conn.prepareStatement(SELECT_BY_LASTACCESS);
      // Both bounds are bound as timestamps, so the time of day of each bound is kept.
      stmt.setTimestamp(1, new Timestamp(start.getTime()));
      stmt.setTimestamp(2, new Timestamp(end.getTime()));
      rs = stmt.executeQuery();

      while(rs.next())
      {
        // Each row yields a new SessionData; columns are read by name, so renaming a column in
        // mon_session breaks the mapping silently into the catch block.
        SessionData sd = new SessionData();
        sd.setTimestamp(rs.getTimestamp("ts"));
        // A null session_id comes back as 0 from getInt.
        sd.setSessionId(rs.getInt("session_id"));
        sd.setUsername(rs.getString("username"));
        sd.setLogin(rs.getTimestamp("login"));
        sd.setLastAccess(rs.getTimestamp("last_access"));
        dataList.add(sd);        
      }

    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // The result set is not closed on its own here; it is left to closing the statement, which
      // JDBC says also closes its current result set.
      DbUtil.close(stmt);
      MonitorConnectionUtil.releaseConnection(conn);
    }

    return dataList;
  }

  /**
   * Internal SessionData
   *
   */
  public static class SessionData
  {
    private Timestamp _timestamp;
    private Timestamp _login;
    private Timestamp _lastAccess;
    private String _username;
    private int _sessionId;

    /**
     * Constructor
     */
    public SessionData()
    {

    }

    /**
     * @param sessionId the _sessionId to set
     */
    public void setSessionId(int sessionId)
    {
      _sessionId = sessionId;
    }

    /**
     * @return the _sessionId
     */
    public int getSessionId()
    {
      return _sessionId;
    }

    /**
     * @param username the _username to set
     */
    public void setUsername(String username)
    {
      this._username = username;
    }

    /**
     * @return the _username
     */
    public String getUsername()
    {
      return _username;
    }

    /**
     * @param login the _login to set
     */
    public void setLogin(Timestamp login)
    {
      _login = login;
    }

    /**
     * @return the _login
     */
    public Timestamp getLogin()
    {
      return _login;
    }

    /**
     * @param lastAccess the _lastAccess to set
     */
    public void setLastAccess(Timestamp lastAccess)
    {
      this._lastAccess = lastAccess;
    }

    /**
     * @return the _lastAccess
     */
    public Timestamp getLastAccess()
    {
      return _lastAccess;
    }

    /**
     * @param timestamp the _timestamp to set
     */
    public void setTimestamp(Timestamp timestamp)
    {
      _timestamp = timestamp;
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
