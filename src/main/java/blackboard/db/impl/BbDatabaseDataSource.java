/*
 * Hands out connections from the connection manager of a BbDatabase found by key, using the
 * statistics instance when the stats flag is set. Each connection is wrapped so that closing it
 * returns it to that manager, and a given priority is passed on to the manager's checkout.
 */
package blackboard.db.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;

import java.sql.Connection;
import java.sql.SQLException;

public class BbDatabaseDataSource extends BaseDataSource
{
  private final String _key;
  private final boolean _stats;

  public BbDatabaseDataSource(final String key)
  {
    this(key, false);
  }

  public BbDatabaseDataSource(final String key, final boolean stats)
  {
    _key = key;
    _stats = stats;
  }

  @Override
  public Connection getConnection() throws SQLException
  {
    return getLiveConnection(null);
  }

  @Override
  public Connection getConnection(final ConnectionManager.Priority priority) throws SQLException
  {
    return getLiveConnection(priority);
  }

  /**
   * The database is looked up again on each call; a missing database and an unavailable connection
   * both surface as SQLException, the latter keeping the original exception as its cause.
   */
  private Connection getLiveConnection(final ConnectionManager.Priority priority) throws SQLException
  {
    try
    {
      BbDatabase db = _stats ? BbDatabase.getStatisticsInstance(_key) : BbDatabase.getInstance(_key);
      if (db == null)
      {
        throw new SQLException("BbDatabase " + _key + " not found.");
      }

      ConnectionManager cm = db.getConnectionManager();

      if (priority != null)
      {
        return new ConnectionWrapper(cm, priority);
      }
      else
      {
        return new ConnectionWrapper(cm);
      }
    }
    catch (ConnectionNotAvailableException cnae)
    {
      throw (SQLException)new SQLException(cnae.getMessage()).initCause(cnae);
    }
  }

  @Override
  public boolean isWrapperFor(final Class<?> iface) throws SQLException
  {
    return false;
  }

  @Override
  public <T> T unwrap(final Class<T> iface) throws SQLException
  {
    return null;
  }
}
