package blackboard.platform.monitor.db;

import blackboard.platform.api.PublicAPI;

/**
 * Interface to access information about Blackboard database instances
 */
@PublicAPI
public interface DatabaseInfo
{
  /**
   * The name of the database. This is typically an internal name used
   * by the Blackboard Learn platform
   *
   * @return The name
   */
  String getDatabaseName();

  /**
   * The name of the host on which the database is running
   *
   * @return The host name
   */
  String getDatabaseHost();

  /**
   * The username used to connect to the database
   *
   * @return The username
   */
  String getDatabaseUser();

  /**
   * The database instance name (i.e. SID)
   *
   * @return The database instance name
   */
  String getDatabaseInstance();

  /**
   * The minimum size of the connection pool
   *
   * @return The minimum size
   */
  int getMinPoolSize();

  /**
   * The maximum size of the connection pool
   *
   * @return The maximum size
   */
  int getMaxPoolSize();

  /**
   * The number of connections currently being used
   *
   * @return The number used
   */
  int getConnectionUsage();
}
