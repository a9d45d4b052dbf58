package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DataStoreDescriptor;
import blackboard.db.DbConnectionSettings;
import blackboard.db.DbTypeFactory;
import blackboard.db.DbTypeProperties;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.util.ThreadUtil;
import blackboard.util.UuidFactory;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

/**
 * Oracle Universal Connection Pool
 * {@link ConnectionPoolImpl} implementation.
 */
public class OracleUniversalConnectionPool extends AbstractOracleConnectionPool
{
  /** The connection pool ID */
  private final String _poolId = UuidFactory.createUuid();

  /**
   * Constructor.
   * 
   * @param config
   *          the database configuration
   * @param priority
   *          the connection priority
   */
  public OracleUniversalConnectionPool(DataStoreDescriptor config, ConnectionManager.Priority priority)
  {
    super(config, priority);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected PoolDataSource initDataSource() throws InitializationException
  {
    try
    {
      // create and return a new data source
      PoolDataSource ds = PoolDataSourceFactory.getPoolDataSource();
      // Each instance gets a fresh UUID as its pool name, so several pools can coexist in the UCP
      // manager and close destroys exactly this one.
      ds.setConnectionPoolName(_poolId);
      ds.setConnectionFactoryClassName(getDataSourceName());
      String host = _config.getDbHost();
      ds.setServerName(host);
      ConfigurationService conf = ConfigurationServiceFactory.getInstance();
      String driverType = conf.getBbProperty("bbconfig.oracle.client.drivertype", "thin");
      ds.setConnectionFactoryProperty("driverType", driverType);
      ds.setNetworkProtocol("tcp");
      String nameType = conf.getBbProperty("bbconfig.database.server.instancenametype.oracle", "SID");
      String name = _config.getDbInstance();
      String tnsName = conf.getBbProperty("bbconfig.database.type.oracle.tns");
      // A port of -1 means none was configured; 1521 is used instead.
      int port = _config.getDbPort() == -1 ? 1521 : _config.getDbPort();
      // With a non-thin driver and a TNS alias, the full JDBC URL is built from the settings;
      // otherwise a SID sets the database name and anything else sets the service name.
      if (!"thin".equals(driverType) && StringUtil.notEmpty(tnsName))
      {
        // build the JDBC URL from the TNS settings
        DbTypeProperties oracle = DbTypeFactory.getInstance("oracle").getProperties();
        DbConnectionSettings.OracleConnectionSettings settings = new DbConnectionSettings.OracleConnectionSettings(
            host, port, nameType, name, driverType, tnsName);
        ds.setURL(oracle.getJdbcUrl(settings));
      }
      else if ("SID".equals(nameType))
      { // do we use SID or service name?
        ds.setDatabaseName(name);
      }
      else
      {
        ds.setConnectionFactoryProperty("serviceName", name);
      }
      ds.setPortNumber(port);
      ds.setUser(_config.getDbUser());
      ds.setPassword(_config.getDbPass());
      ds.setLoginTimeout(this.getLoginTimeout());

      // sizing stuff
      ds.setInitialPoolSize(this.getInitialPoolSize());
      ds.setMinPoolSize(this.getMinPoolSize());
      ds.setMaxPoolSize(this.getMaxPoolSize());

      // Statement cache size
      ds.setMaxStatements(getDriverProperty("statement-cache-size", 0));

      // implicitCachingEnabled is a feature, which allows statement objects belonging to a UCP to be cached implicitly
      // the connection pool property MaxStatements specifies the cache size
      ds.setConnectionFactoryProperty("implicitCachingEnabled", "true");
      return ds;
    }
    catch (SQLException e)
    {
      throw new InitializationException(e);
    }
  }

  /**
   * Returns the name of the DataSource to use
   * 
   * @return {@link OracleDataSource} class name
   */
  protected String getDataSourceName()
  {
    // Overridable so a subclass can supply another connection factory class for the pool.
    return OracleDataSource.class.getCanonicalName();
  }

  /**
   * Gets a connection from the pool, using this class's class loader as the context class loader
   * 
   * @return UCP connection
   * @throws ConnectionNotAvailableException
   *           If the connection cannot be obtained
   */
  @Override
  public OracleConnection getConnection() throws ConnectionNotAvailableException
  {
    try
    {
      // The pool may load driver classes through the thread's context class loader, so this
      // class's loader is installed for the duration of the call.
      return ThreadUtil.callWithContextClassLoader(new Callable<OracleConnection>()
      {
        @Override
        public OracleConnection call() throws Exception
        {
          return OracleUniversalConnectionPool.super.getConnection();
        }
      }, getClass().getClassLoader());
    }
    catch (ConnectionNotAvailableException e)
    {
      // ConnectionNotAvailableException passes through unchanged; only other failures are wrapped.
      throw e;
    }
    catch (Exception e)
    {
      throw new ConnectionNotAvailableException("Error", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close()
  {
    try
    {
      UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().destroyConnectionPool(_poolId);
    }
    catch (UniversalConnectionPoolException e)
    {
      // A failure to destroy the pool is logged at debug level only, so close never throws.
      LogServiceFactory.getInstance().logDebug("Could not stop pool", e);
    }
  }
}
