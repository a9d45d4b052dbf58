package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.db.DataStoreDescriptor;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;

/**
 * Oracle Connection Pool implementation.
 */
public class OracleConnectionPoolImpl extends AbstractOracleConnectionPool
{
  /** The property identifying the minimum pool size */
  private static final String MIN_LIMIT_PROP = "MinLimit";

  /** The property identifying the maximum pool size */
  private static final String MAX_LIMIT_PROP = "MaxLimit";

  /** The property identifying the number of statements to cache for a connection in the pool */
  private static final String MAX_STATEMENTS_PROP = "MaxStatementsLimit";

  /**
   * Constructor.
   * 
   * @param config
   *          the database configuration
   * @param priority
   *          the connection priority
   */
  public OracleConnectionPoolImpl(DataStoreDescriptor config, ConnectionManager.Priority priority)
  {
    super(config, priority);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected DataSource initDataSource() throws InitializationException
  {
    try
    {
      // create and return a new data source
      OracleDataSource ds = new OracleDataSource();
      ds.setServerName(_config.getDbHost());
      ConfigurationService conf = ConfigurationServiceFactory.getInstance();
      String driverType = conf.getBbProperty("bbconfig.oracle.client.drivertype", "thin");
      ds.setDriverType(driverType);
      String nameType = conf.getBbProperty("bbconfig.database.server.instancenametype.oracle", "SID");
      String tnsName = conf.getBbProperty("bbconfig.database.type.oracle.tns");
      // A TNS alias is used only with a non-thin driver and a non-empty alias; otherwise the
      // instance is treated as a SID unless the name type says service name.
      if (!"thin".equals(driverType) && StringUtil.notEmpty(tnsName))
      {
        // TNS name alias has been set for a non-thin driver.
        ds.setTNSEntryName(tnsName);
      }
      else if ("SID".equals(nameType))
      { // do we use SID or service name?
        ds.setDatabaseName(_config.getDbInstance());
      }
      else
      {
        ds.setServiceName(_config.getDbInstance());
      }
      // A port of -1 means none was configured; 1521 is used instead.
      ds.setPortNumber(_config.getDbPort() == -1 ? 1521 : _config.getDbPort());
      ds.setUser(_config.getDbUser());
      ds.setPassword(_config.getDbPass());
      ds.setLoginTimeout(this.getLoginTimeout());
      ds.setConnectionCachingEnabled(true);
      ds.setImplicitCachingEnabled(true);

      OracleConnectionCacheManager connMgr = OracleConnectionCacheManager.getConnectionCacheManagerInstance();

      // assign the cache properties in one batch
      Properties cacheProps = new Properties();

      // set the minimum pool size
      cacheProps.setProperty(MIN_LIMIT_PROP, String.valueOf(getMinPoolSize()));

      // set the maximum pool size
      cacheProps.setProperty(MAX_LIMIT_PROP, String.valueOf(getMaxPoolSize()));

      // set the statement cache size, 0 unless configured
      cacheProps.setProperty(MAX_STATEMENTS_PROP, getDriverProperty("statement-cache-size", "0"));

      ds.setConnectionCacheProperties(cacheProps);

      // create the cache only if none exists yet
      String[] cacheList = connMgr.getCacheNameList();
      // The cache is created only when the manager holds no caches at all, so a second pool in the
      // same process reuses whatever cache exists rather than creating its own.
      if (cacheList == null || cacheList.length == 0)
      {
        connMgr.createCache(ds, cacheProps);
      }

      return ds;
    }
    catch (SQLException e)
    {
      throw new InitializationException(e);
    }
  }

  /**
   * Discard a connection from the pool
   * 
   * @param con
   *          the connection to be discarded
   * @throws SQLException
   *           if an SQL error occurs
   */
  @Override
  public void discardConnection(Connection con) throws SQLException
  {
    // abort the connection instead of returning it to the pool
    OracleConnection orclCon = (OracleConnection)con;
    // Aborting closes the physical connection, so the pool cannot hand it out again.
    orclCon.abort();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close()
  {
    // getDataSource may be null when init never ran or failed, in which case there is nothing to
    // close.
    OracleDataSource ds = (OracleDataSource)getDataSource();
    if (ds != null)
    {
      try
      {
        ds.close();
      }
      catch (SQLException e)
      {
        LogServiceFactory.getInstance().logError(e.getMessage(), e);
      }
    }
  }
}
