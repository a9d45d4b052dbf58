package blackboard.db.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.ConnectionPoolImpl;
import blackboard.platform.monitor.db.impl.ConnectionMonitorImpl;

import java.sql.Connection;

/**
 * A pool that reports each connection taken and given back (with the pool's connection count) to a connection monitor.
 */
public class MonitoringConnectionPool extends DelegatingConnectionPool
{
  private final ConnectionMonitorImpl _monitor;

  private MonitoringConnectionPool( ConnectionPoolImpl delegate, ConnectionMonitorImpl monitor )
  {
    super( delegate );
    _monitor = monitor;
  }

  /**
   * Wraps the pool so that the monitor sees its connections; the priority only tells the pools of one database apart.
   */
  public static ConnectionPoolImpl wrapPool( ConnectionPoolImpl pool, ConnectionMonitorImpl monitor,
                                             ConnectionManager.Priority priority )
  {
    // The priority is not used, so the pools of every priority get the same kind of wrapper.
    return new MonitoringConnectionPool( pool, monitor );
  }

  @Override
  public Connection getConnection() throws ConnectionNotAvailableException
  {
    // The monitor hears of the connection only once the pool has handed one out. If the pool
    // throws, nothing is reported.
    Connection con = super.getConnection();
    _monitor.handleConnectionAcquired( getConnectionCount() );
    return con;
  }

  @Override
  public void releaseConnection( Connection con )
  {
    // The connection goes back first, so the count passed to the monitor is read after the
    // release.
    super.releaseConnection( con );
    _monitor.handleConnectionReleased( getConnectionCount() );
  }
}
