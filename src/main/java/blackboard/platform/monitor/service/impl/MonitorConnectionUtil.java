package blackboard.platform.monitor.service.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connections for the monitor tables. They are taken outside the caller's transaction, so a
 * figure is saved even when the monitored work rolls back.
 */
final class MonitorConnectionUtil
{
  private MonitorConnectionUtil()
  {
  }

  static Connection getConnection() throws SQLException
  {
    try
    {
      return ConnectionManager.getDefaultInstance().getConnectionOutsideTransaction();
    }
    catch (ConnectionNotAvailableException e)
    {
      throw new SQLException(e);
    }
  }

  /**
   * Release a connection from {@link #getConnection()}; null is ignored.
   */
  static void releaseConnection(Connection conn)
  {
    if (null != conn)
    {
      ConnectionManager.getDefaultInstance().releaseConnectionOutsideTransaction(conn);
    }
  }
}
