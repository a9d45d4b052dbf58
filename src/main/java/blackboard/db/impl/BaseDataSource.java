package blackboard.db.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.DelegatingConnection;

/**
 * BaseDataSource provides default behavior for the non-Connection-specific methods of
 * javax.sql.DataSource.  It also provides a protected implementation of Connection which wraps the Connection
 * returned from ConnectionManager#getConnection to ensure that the Connection.close() call returns to the Connection
 * Manager's Connection pool.
 *
 */
public abstract class BaseDataSource implements DataSource
{
  /**
   * The writer to which jdbc logging messages are sent.
   */
  private transient PrintWriter  _logWriter;

  /**
   * The login timeout in seconds.
   */
  private int _loginTimeout = 0;

  /**
   * Retrieve a connection (from a pool or dynamically as per the implementing subclass).  Must be implemented by
   * subclasses.
   *
   * @return A Connection
   * @throws SQLException if no connection could be made
   * @see java.sql.Driver#connect(String,java.util.Properties)
   */
  @Override
  public abstract Connection getConnection() throws SQLException;

  /**
   * Retrieve a connection (from a pool or dynamically as per the implementing subclass).  Must be implemented by
   * subclasses.
   *
   * This method allows clients to specify at the time of connection checkout what priority the connection
   * manager should use to give them a connection.
   *
   * @param forcePriority Priority level for the connection.
   * @return A Connection
   * @throws SQLException if no connection could be made
   * @see java.sql.Driver#connect(String,java.util.Properties)
   */
  public abstract Connection getConnection(ConnectionManager.Priority forcePriority) throws SQLException;

  /**
   * Not supported: this data source is container managed, so this always throws.
   *
   * @param username the database user on whose behalf the connection is being
   *                 made
   * @param password the user's password
   * @return never returns normally
   * @throws java.sql.SQLException always
   */
  @Override
  public Connection getConnection(String username, String password) throws SQLException
  {
    // Credentials cannot be supplied per call; callers must use getConnection() instead.
    throw new SQLException("This data source is container managed.");
  }

  /**
   * This method returns the writer for the data source which has been set in {@link #setLogWriter(PrintWriter)}
   *
   * @return the log writer of the datasource
   */
  @Override
  public PrintWriter getLogWriter()
  {
    return _logWriter;
  }

  /**
   * This method sets a log writer for the datasource.
   *
   * @param out the writer to set
   */
  @Override
  public void setLogWriter(final PrintWriter out)
  {
    _logWriter = out;
  }


  /**
   * Returns the stored login timeout.
   *
   * @return The login timeout for the datasource.
   */
  @Override
  public int getLoginTimeout()
  {
    // This value is stored only; nothing shown here applies it to connections.
    return _loginTimeout;
  }


  /**
   * Stores the login timeout.
   *
   * @param seconds - The new login timeout setting.
   */
  @Override
  public void setLoginTimeout(final int seconds)
  {
    _loginTimeout = seconds;
  }

    /**
   * Not supported: this data source does not use java.util.logging.
   *
   * @return never returns normally
   * @throws java.sql.SQLFeatureNotSupportedException always
   */
  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("This data source does not support java.util.logging.");
  }

  /**
   * Protected class for connection wrapper.  It wraps the actual connection returned from
   * ConnectionManager#getConnection, but it overrides the close operation so it calls back into the
   * ConnectionManager to release the connection.
   */
  protected static class ConnectionWrapper extends DelegatingConnection<Connection>
  {
    private final ConnectionManager _connMgr;

    public ConnectionWrapper(final ConnectionManager connMgr, final ConnectionManager.Priority p) throws ConnectionNotAvailableException
    {
      // The connection is taken from the manager at construction, so a wrapper always holds a live
      // connection.
      super(connMgr.getConnection(p));
      _connMgr = connMgr;
    }

    public ConnectionWrapper(final ConnectionManager connMgr) throws ConnectionNotAvailableException
    {
      super(connMgr.getConnection());
      _connMgr = connMgr;
    }

    @Override
    public void close()
    {
      // Returns the connection to the manager instead of closing it, so it can be reused from the
      // pool; the wrapper is not marked closed.
      _connMgr.releaseConnection(getDelegate());
    }
  }
}
