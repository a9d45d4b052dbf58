// Stand-in for the i-net JDBC pool manager for SQL Server (com.inet.pool, not on Maven Central). Only the members that
// InetConnectionPoolImpl calls; it pools nothing and hands out no connections.
package com.inet.pool;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;

public class PoolManager
{
  private static final PoolManager DEFAULT = new PoolManager();

  private int _inactiveTimeout;

  public static PoolManager getDefault()
  {
    return DEFAULT;
  }

  public int getInactiveTimeout()
  {
    return _inactiveTimeout;
  }

  public void setInactiveTimeout( int seconds )
  {
    _inactiveTimeout = seconds;
  }

  public Connection getConnection( ConnectionPoolDataSource ds ) throws SQLException
  {
    return ds.getPooledConnection().getConnection();
  }

  public void closeAll()
  {
  }
}
