package blackboard.platform.monitor.db;

import blackboard.platform.api.PublicAPI;

/**
 * Interface for objects that wish to receive events from the database
 * connection pool.
 */
@PublicAPI
public interface ConnectionPoolListener
  extends ConnectionMonitorListener
{
  /**
   * A connection was acquired from the connection pool
   *
   * @param e The event
   */
  void connectionAcquired(ConnectionMonitorEvent e);

  /**
   * A connection was released to the connection pool
   *
   * @param e The event
   */
  void connectionReleased(ConnectionMonitorEvent e);
  
}
