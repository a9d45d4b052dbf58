package blackboard.platform.monitor.db;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.db.impl.ConnectionMonitorServiceImpl;

/**
 * Connection monitor service factory. Use this class to get a reference to the
 * platform connection monitor service.
 */
@PublicAPI
public class ConnectionMonitorServiceFactory
{
  /**
   * The local singleton instance
   */
  private static final ConnectionMonitorService INSTANCE =
    new ConnectionMonitorServiceImpl();

  /**
   * Get the singleton instance
   *
   * @return The service instance
   */
  public static ConnectionMonitorService getInstance()
  {
    // The instance is created during class initialization, so every caller shares one service and
    // every ConnectionMonitorImpl registers with that same object.
    return INSTANCE;
  }
}
