/*
 * Adapts a ConnectionManager to the JDBC DataSource contract: each getConnection call builds a new
 * ConnectionWrapper over the shared manager, optionally with a priority, and turns
 * ConnectionNotAvailableException into SQLException.
 */
package blackboard.db.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * DataSource shim for {@link ConnectionManager}
 */
public class ConnectionManagerDataSource extends BaseDataSource
{
  /** The connection manager */
  private final ConnectionManager _connMgr;

  public ConnectionManagerDataSource(ConnectionManager connMgr)
  {
    _connMgr = connMgr;
  }

  @Override
  public Connection getConnection() throws SQLException
  {
    try
    {
      return new ConnectionWrapper(_connMgr);
    }
    catch (ConnectionNotAvailableException cnae)
    {
      // initCause returns Throwable, so the cast is needed; it keeps the original exception
      // reachable as the cause.
      throw (SQLException)new SQLException(cnae.getMessage()).initCause(cnae);
    }
  }

  @Override
  public Connection getConnection(ConnectionManager.Priority priority) throws SQLException
  {
    try
    {
      return new ConnectionWrapper(_connMgr, priority);
    }
    catch (ConnectionNotAvailableException cnae)
    {
      throw (SQLException)new SQLException(cnae.getMessage()).initCause(cnae);
    }
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    return false;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    // Returns null for every interface, consistent with isWrapperFor always answering false.
    return null;
  }
}
