package blackboard.platform.monitor.db;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorService;

import java.util.List;

/**
 * Implements a service for monitoring database connection pools
 */
@PublicAPI
public interface ConnectionMonitorService
  extends MonitorService<ConnectionMonitor>
{
  /**
   * Get a list of the database names that are being monitored
   *
   * @return The database names
   */
  List<String> getDatabaseNames();

  /**
   * Get information about the databases being monitored
   *
   * @return The databases
   */
  List<DatabaseInfo> getDatabases();

  /**
   * Get the connection monitor associated with the database with the specified
   * name
   *
   * @param  name                      The database name
   *
   * @return                           The monitor
   *
   * @throws IllegalArgumentException  Thrown if the monitor does not exist
   */
  ConnectionMonitor getMonitor(String name)
    throws IllegalArgumentException;
}
