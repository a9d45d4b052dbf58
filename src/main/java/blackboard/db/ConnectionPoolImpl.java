package blackboard.db;

import blackboard.base.InitializationException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Wrapper;

/**
 * A pool of database connections. Implementations have a public constructor taking
 * ({@link DataStoreDescriptor}, {@link ConnectionManager.Priority}), through which {@link ConnectionManager} creates the
 * pool named by {@link DataStoreDescriptor#getPoolClassName()}.
 */
public interface ConnectionPoolImpl extends Wrapper
{
  void init() throws InitializationException;

  Connection getConnection() throws ConnectionNotAvailableException;

  void releaseConnection( Connection con );

  /**
   * Unlike releaseConnection, drops the connection rather than returning it for reuse.
   */
  void discardConnection( Connection con ) throws SQLException;

  void close();

  int getConnectionCount();

  int getMinPoolSize();

  int getMaxPoolSize();
}
