package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DataStoreDescriptor;
import blackboard.platform.log.LogServiceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;

import javax.sql.DataSource;

/**
 * In order to avoid brittle error checking, subclasses of this pool wrap connection manager pools around a JDBC DataSource.  This helps isolate the
 * error (and brittle error handling code-paths) to this class (and its vendor/JDBC driver-specific subclasses),
 */
public abstract class AbstractDataSourcePool extends AbstractConnectionPool
{
  /**
   * Set in init from the config key; it is null until then.
   */
  private String _poolName;
  private DataSource _dataSource;

  /**
   * Construct a new instance of this ConnectionPool.
   *
   * @param config The configuration data describing how this pool should behave (including database location and credentials).
   * @param priority The priority at which to run connections.  If null, does not explicitly set a priority post-connection.
   */
  public AbstractDataSourcePool(final DataStoreDescriptor config, final ConnectionManager.Priority priority)
  {
    super(config, priority);
  }

  /**
   * Return the datasource, if it has been initialized.
   */
  protected DataSource getDataSource()
  {
    return _dataSource;
  }

  /**
   * Return the name set during initialization
   */
  protected String getPoolName()
  {
    return _poolName;
  }

  /**
   * {@inheritDoc ConnectionPoolImpl#init()}
   */
  public void init() throws InitializationException
  {
    // _config must not be null here, unlike in the property helpers.
    _poolName = _config.getKey();
    // The data source must exist before the test connection below.
    _dataSource = initDataSource();

    // Test getting a connection from the pool, to validate the password etc!
    try
    {
      // A failed test connection turns into an InitializationException, so bad credentials stop
      // startup.
      Connection test = getConnection();
      releaseConnection(test);
    }
    catch (ConnectionNotAvailableException err)
    {
      // Message is all we really care about.
      throw new InitializationException(err.getMessage(), err);
    }
  }

  /**
   * Create the DataSource backing this pool.
   *
   * @return the data source connections are taken from
   * @throws InitializationException if the data source cannot be created
   */
  protected abstract DataSource initDataSource() throws InitializationException;



  /**
   * {@inheritDoc ConnectionPoolImpl#getConnection()}
   */
  public Connection getConnection() throws ConnectionNotAvailableException
  {
    try
    {
      int retryCount = 0;
      SQLException firstError = null;
      while (true)
      {
        try
        {
          Connection con = _dataSource.getConnection();
          // Only connections actually received are counted, so the release count stays balanced.
          if (null != con) incrementConnectionCount();

          return con;
        }
        catch (SQLRecoverableException sre)
        {
          retryCount++;
          // The first failure is kept, because it is usually more telling than later ones.
          if (null == firstError) firstError = sre;

          // Try up to 100 times before erroring out with the first error seen.
          if (retryCount >= 100) throw firstError;
        }
      }
    }
    catch (SQLException err)
    {
      // Every SQLException, including the final recoverable one, reaches callers as
      // ConnectionNotAvailableException.
      throw new ConnectionNotAvailableException(err.getMessage(), err);
    }
  }

  /**
   * {@inheritDoc ConnectionPoolImpl#releaseConnection(java.sql.Connection)}
   */
  public void releaseConnection(final Connection con)
  {
    try
    {
      // If close throws, the count is not decremented and the failure is only logged.
      con.close();
      decrementConnectionCount();
    }
    catch (SQLException e)
    {
      LogServiceFactory.getInstance().logInfo("Could not properly release connection.", e);
    }
  }

}
