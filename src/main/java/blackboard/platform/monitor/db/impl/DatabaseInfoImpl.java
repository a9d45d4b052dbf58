package blackboard.platform.monitor.db.impl;

import blackboard.platform.monitor.db.DatabaseInfo;

/**
 * Implementation of the DatabaseInfo interface. This class provides
 * information about the database and the connection pool.
 */
public class DatabaseInfoImpl
  implements DatabaseInfo
{
  /**
   * Create a new DatabaseInfo instance. This class cannot be instantiated
   * from outside its package.
   *
   * @param currentPoolSize The current connection pool size
   * @param minPoolSize The minimum connection pool size
   * @param maxPoolSize The maximum connection pool size
   * @param databaseHost The host on which the database is running
   * @param databaseInstance The database instance
   * @param databaseName The name of the database
   * @param databaseUser The username being used to connect to the database
   */
  DatabaseInfoImpl(int currentPoolSize, int minPoolSize, int maxPoolSize,
    String databaseHost, String databaseInstance, String databaseName,
    String databaseUser)
  {
    super();

    // The value passed in as the current pool size is the one later reported as connection usage.
    _currentPoolSize = currentPoolSize;
    _minPoolSize = minPoolSize;
    _maxPoolSize = maxPoolSize;

    _databaseHost = databaseHost;
    _databaseInstance = databaseInstance;
    _databaseName = databaseName;
    _databaseUser = databaseUser;
  }

  public int getConnectionUsage()
  {
    // This returns the last count passed to setConnectionUsage or the constructor; it is not
    // recomputed from the pool.
    return _currentPoolSize;
  }

  /**
   * No locking: concurrent acquire and release callbacks may race, and the last write wins.
   */
  public void setConnectionUsage(int currentPoolSize)
  {
    _currentPoolSize = currentPoolSize;
  }

  public int getMinPoolSize()
  {
    return _minPoolSize;
  }

  public int getMaxPoolSize()
  {
    return _maxPoolSize;
  }

  public String getDatabaseHost()
  {
    return _databaseHost;
  }

  public String getDatabaseInstance()
  {
    return _databaseInstance;
  }

  public String getDatabaseName()
  {
    return _databaseName;
  }

  public String getDatabaseUser()
  {
    return _databaseUser;
  }

  @Override
  public String toString()
  {
    // Example output: {database name=main host=db1 instance=orcl user=app pool=3 (1/10)}, where
    // pool is current usage and the bracket is min/max size.
    StringBuilder sb = new StringBuilder();

    sb.append("{database");
    sb.append(" name=").append(_databaseName);
    sb.append(" host=").append(_databaseHost);
    sb.append(" instance=").append(_databaseInstance);
    sb.append(" user=").append(_databaseUser);
    sb.append(" pool=").append(_currentPoolSize);
    sb.append(" (").append(_minPoolSize);
    sb.append("/").append(_maxPoolSize).append(")");
    sb.append("}");

    return sb.toString();
  }

  private String _databaseHost = null;
  private String _databaseInstance = null;
  private String _databaseName = null;
  private String _databaseUser = null;

  /**
   * Each size starts at -1 but the constructor always overwrites it, so -1 is never observed
   * through the getters.
   */
  private int _currentPoolSize = -1;
  private int _minPoolSize = -1;
  private int _maxPoolSize = -1;
}
