package blackboard.platform.monitor.service.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.platform.monitor.impl.MonitorOverride;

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

  /**
   * Taken under a monitor override, so the monitored pool fires no event for the saving itself.
   */
  static Connection getConnection() throws SQLException
  {
    // Captured locals must be effectively final. These one-element arrays let the lambda hand back
    // its result and its checked exception.
    final Connection[] conn = new Connection[1];
    final ConnectionNotAvailableException[] error = new ConnectionNotAvailableException[1];
    MonitorOverride.execute(() -> {
      try
      {
        conn[0] = ConnectionManager.getDefaultInstance().getConnectionOutsideTransaction();
      }
      catch (ConnectionNotAvailableException e)
      {
        error[0] = e;
      }
    });
    if (null != error[0])
    {
      // Rethrown after the override ends, wrapped so callers handle only SQLException.
      throw new SQLException(error[0]);
    }
    return conn[0];
  }

  /**
   * Release a connection from {@link #getConnection()}, under a monitor override as well; null is
   * ignored.
   */
  static void releaseConnection(final Connection conn)
  {
    if (null != conn)
    {
      MonitorOverride.execute(() -> ConnectionManager.getDefaultInstance().releaseConnectionOutsideTransaction(conn));
    }
  }
}
