package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DataStoreDescriptor;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import com.inet.pool.PoolManager;
import com.inet.tds.PDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;

/**
 * The impl for Inet driver
 * 
 */
public class InetConnectionPoolImpl extends AbstractConnectionPool
{
  /** Default Language */
  private static final String DEF_LANGUAGE = "us_english";

  /** Language URL parm */
  private static final String DB_LANGUAGE = "language";

  /** Database jdbc param */
  private static final String DATABASE = "database";

  /** Failover jdbc param */
  private static final String FAILOVER = "failover";

  /** Failover jdbc param */
  private static final String FAILOVER_DB_HOST = "failover-db-host";

  /** Failover jdbc param */
  private static final String FAILOVER_DB_PORT = "failover-db-port";

  /** Default port */
  private static final int DEFAULT_PORT = 1433;

  /** Default inactive timeout for PoolManager */
  private static final int TWO_HOURS = 7200;

  /** Message Indicating connection pool has been closed. */
  private static final String CLOSED_MESSAGE = "closed";

  /** Database connection pool */
  private ConnectionPoolDataSource _ds;

  /** The pool manager */
  private PoolManager _poolMgr = PoolManager.getDefault();

  /** property for adding different pool based on priority */
  public static String LOW_PRIORITY_CONNECTION_NAME = "low_priority";

  public InetConnectionPoolImpl(DataStoreDescriptor config, ConnectionManager.Priority priority)
  {
    super(config, priority);
  }

  /**
   * Initialize the object
   * 
   * @throws InitializationException
   *           if no connection can be obtained
   */
  @Override
  public void init() throws InitializationException
  {
    try
    {
      // The manager is the process-wide default, so the timeout change and closeAll in close
      // affect every pool using it, not just this one.
      _poolMgr = PoolManager.getDefault();
      // This increases the pool manager inactive timeout to at least two hours.
      if (_poolMgr.getInactiveTimeout() < TWO_HOURS)
      {
        _poolMgr.setInactiveTimeout(TWO_HOURS);
      }
      // create and return a new data source
      PDataSource pds = new PDataSource();
      pds.setServerName(_config.getDbHost());

      // set the database
      pds.setDatabaseName(_config.getDbName());
      pds.setUser(_config.getDbUser());
      pds.setPassword(_config.getDbPass());
      pds.setLoginTimeout(this.getLoginTimeout());

      // set the version
      pds.setDescription(_config.getAppVersion().toString());

      // set the default language to us_english
      pds.setProperty(DB_LANGUAGE, getDriverProperty(DB_LANGUAGE, DEF_LANGUAGE));
      if (_priority == ConnectionManager.Priority.LOW)
      {
        LogServiceFactory.getInstance().logInfo("Using a low-priority connection");
        // Low-priority pools are marked by application name so their sessions can be told apart on
        // the server.
        pds.setAppname(LOW_PRIORITY_CONNECTION_NAME);
      }

      // set the pool sizes
      pds.setInitialPoolSize(this.getInitialPoolSize());
      pds.setMinPoolSize(this.getMinPoolSize());
      pds.setMaxPoolSize(this.getMaxPoolSize());

      pds.setProperty(DATABASE, _config.getDbName());
      if (_config.getDbInstance() != null && _config.getDbInstance().length() != 0)
      {
        pds.setInstanceName(_config.getDbInstance());
      }
      int port = _config.getDbPort();
      // A port of -1 means none was configured; 1433 is used instead.
      if (port == -1)
      {
        port = DEFAULT_PORT;
      }
      pds.setPortNumber(port);
      pds.setFailover(Boolean.parseBoolean(getDriverProperty(FAILOVER, "false")));

      // add properties for the failover instance
      if (pds.getFailover() && StringUtil.notEmpty(getDriverProperty(FAILOVER_DB_HOST, "")))
      {
        // set the failover server properties
        pds.setFailoverServerName(getDriverProperty(FAILOVER_DB_HOST, ""));

        // copy the instance name to the failover server
        if (StringUtil.notEmpty(_config.getDbInstance()))
        {
          pds.setFailoverInstanceName(pds.getInstanceName());
        }

        pds.setFailoverPort(getDriverProperty(FAILOVER_DB_PORT, pds.getPort()));
      }

      // The data source must be assigned before the test connection below, since getConnection
      // reads _ds.
      _ds = pds;

      // check the connection to make sure the destination exists
      Connection temp = getConnection();
      // The test connection is released at once; it only proves the server is reachable, and a
      // failure becomes InitializationException.
      releaseConnection(temp);
    }
    catch (ConnectionNotAvailableException e)
    {
      throw new InitializationException("Error getting connection", e);
    }
  }

  /**
   * Get a connection from the connection pool.
   * 
   * @return a connection from the pool
   * @throws ConnectionNotAvailableException
   *           if an error occurs
   */
  @Override
  public Connection getConnection() throws ConnectionNotAvailableException
  {
    Connection con = null;
    try
    {
      // should give me a connection back
      con = _poolMgr.getConnection(_ds);
      // A closed connection from the pool means the pool went stale, so every pool is closed and a
      // fresh connection taken.
      if (con.isClosed())
      {
        con = refreshConnectionPool();
      }
      incrementConnectionCount();
      return con;
    }
    catch (SQLException e)
    {
      String msg = e.getMessage();
      // An SQLException whose message contains "closed" is treated the same as a closed
      // connection; any other error is rethrown as ConnectionNotAvailableException.
      if (msg != null && msg.contains(CLOSED_MESSAGE))
      {
        con = refreshConnectionPool();
        incrementConnectionCount();
        return con;
      }
      throw new ConnectionNotAvailableException(e.toString(), e);
    }
  }

  public Connection refreshConnectionPool() throws ConnectionNotAvailableException
  {
    Connection con = null;
    // this means our pool has been closed, so close all pools and reconnect
    // synchronized the refresh of the _ds.
    synchronized (_ds)
    {
      // Another thread may already have refreshed the pools while this one waited.
      try
      {
        con = _poolMgr.getConnection(_ds);
        if (!con.isClosed())
        {
          return con;
        }
      }
      catch (SQLException e)
      {
        // still stale; close and reconnect below
      }
      close();
      try
      {
        con = _poolMgr.getConnection(_ds);
      }
      catch (Exception e)
      {
        throw new ConnectionNotAvailableException(e.getLocalizedMessage(), e);
      }
    }
    return con;
  }

  /**
   * Close the pool
   */
  @Override
  public void close()
  {
    try
    {
      if (_poolMgr != null)
      {
        _poolMgr.closeAll();
      }

    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logInfo("Error on pool close.", e);
    }
  }

  /**
   * Release a connection from the pool
   * 
   * @param con
   *          the connection to be released
   */
  @Override
  public void releaseConnection(Connection con)
  {
    if (con != null)
    {
      try
      {
        con.close();
        // The count drops only when close succeeds; a failed close leaves it incremented.
        decrementConnectionCount();
      }
      catch (SQLException e)
      {
        LogServiceFactory.getInstance().logInfo("Error releasing connection.", e);
      }
    }
  }
}
