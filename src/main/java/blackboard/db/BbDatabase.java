package blackboard.db;

import blackboard.base.AppVersion;
import blackboard.base.InitializationException;
import blackboard.db.impl.BbDatabaseDataSource;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.DbSchemaFactory;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One registered database (a "context"): its descriptor, type and connection manager.
 * <p>
 * {@link #initialize(String)} reads the database settings file named by {@code blackboard.service.db.param.config}, a
 * properties file:
 * <pre>
 * databases=BBLEARN,stats-BBLEARN          keys of the databases, in order
 * admin=BBLEARN                            key of the administration database
 * &lt;key&gt;.default=true                       the default database (also: .statistics, .virtual-template)
 * &lt;key&gt;.app=bb5  &lt;key&gt;.type=PostgreSQL  &lt;key&gt;.version=...   its AppVersion (type is a DbTypes name)
 * &lt;key&gt;.url, .host, .port, .name, .instance, .user, .password, .driver
 * &lt;key&gt;.pool=&lt;ConnectionPoolImpl class&gt;
 * &lt;key&gt;.pool.&lt;name&gt;=...   pool properties (min-pool-size, max-pool-size, ...)
 * &lt;key&gt;.driver.&lt;name&gt;=... JDBC driver properties
 * </pre>
 * Statistics databases are kept apart from the others under the same key.
 */
public class BbDatabase
{
  /** Set by unit tests that run inside one transaction: connections are then never really released. */
  public static boolean INSIDE_TX_UNIT_TEST = false;

  /**
   * Two registries keyed the same way, so a statistics database can share its key with an ordinary
   * one without replacing it.
   */
  private static final Map<String, BbDatabase> INSTANCES = new ConcurrentHashMap<String, BbDatabase>();
  private static final Map<String, BbDatabase> STATS_INSTANCES = new ConcurrentHashMap<String, BbDatabase>();

  /**
   * Volatile because lookups read these without the class lock that initialize and registerContext
   * hold while writing them.
   */
  private static volatile String _defaultKey;
  private static volatile String _adminKey;

  private final DataStoreDescriptor _descriptor;
  private final ConnectionManager _connectionManager;
  private final DbType _type;
  /**
   * Volatile so a value set on one thread is seen by others; nothing in this class changes it.
   */
  private volatile int _connectionUsage;

  private BbDatabase( DataStoreDescriptor descriptor ) throws InitializationException
  {
    _descriptor = descriptor;
    // The type is resolved before the connection manager is built. If either step throws,
    // registerContext has not yet touched the registry.
    _type = DbTypeFactory.getInstance( descriptor.getAppVersion().getType() );
    _connectionManager = new ConnectionManager( descriptor );
  }

  /**
   * Reads the database settings file and registers each database in it.
   */
  public static synchronized void initialize( String configFile ) throws InitializationException
  {
    if ( configFile == null )
    {
      throw new InitializationException( "No database settings file (blackboard.service.db.param.config) given" );
    }
    Properties props = new Properties();
    // The stream is closed whether or not loading succeeds.
    try ( InputStream in = new FileInputStream( configFile ) )
    {
      props.load( in );
    }
    catch ( IOException e )
    {
      throw new InitializationException( "Could not read database settings " + configFile, e );
    }
    // Read as given and not checked against the database list. getAdminInstanceName falls back to
    // the default key when it is absent.
    _adminKey = props.getProperty( "admin" );
    // Splits on commas with any whitespace around them, e.g. "BBLEARN , stats-BBLEARN" gives two
    // keys. A missing list gives one empty key, which is skipped.
    for ( String key : props.getProperty( "databases", "" ).split( "\\s*,\\s*" ) )
    {
      if ( key.length() > 0 )
      {
        // Databases register in list order. A later key marked default takes over as default, and
        // a repeated key replaces and closes the earlier database.
        registerContext( readDescriptor( key, props ) );
      }
    }
  }

  private static DataStoreDescriptor readDescriptor( String key, Properties props )
  {
    String p = key + ".";
    DataStoreDescriptor dsd = new DataStoreDescriptor();
    dsd.setKey( key );
    // app defaults to BB5_APP_NAME; type and version stay null when absent.
    dsd.setAppVersion( new AppVersion( props.getProperty( p + "app", AppVersion.BB5_APP_NAME ),
                                       props.getProperty( p + "type" ), props.getProperty( p + "version" ) ) );
    // Only "true", in any case, counts as true; an absent value or any other text is false.
    dsd.setIsDefault( Boolean.parseBoolean( props.getProperty( p + "default" ) ) );
    dsd.setIsStatisticInstance( Boolean.parseBoolean( props.getProperty( p + "statistics" ) ) );
    dsd.setIsVirtualTemplate( Boolean.parseBoolean( props.getProperty( p + "virtual-template" ) ) );
    dsd.setJdbcUrl( props.getProperty( p + "url" ) );
    dsd.setDbHost( props.getProperty( p + "host" ) );
    // A missing port becomes 0. A non-numeric one throws NumberFormatException out of initialize,
    // not InitializationException.
    dsd.setDbPort( Integer.parseInt( props.getProperty( p + "port", "0" ) ) );
    dsd.setDbName( props.getProperty( p + "name" ) );
    dsd.setDbInstance( props.getProperty( p + "instance" ) );
    dsd.setDbUser( props.getProperty( p + "user" ) );
    // A missing password becomes the empty string, while the other missing strings stay null.
    dsd.setDbPass( props.getProperty( p + "password", "" ) );
    dsd.setDriver( props.getProperty( p + "driver" ) );
    dsd.setPoolClassName( props.getProperty( p + "pool" ) );
    // The prefixes end in a dot, so "BBLEARN.driver.ssl" goes in as "ssl" while "BBLEARN.driver",
    // the driver class, is left out.
    dsd.setDriverProps( subset( props, p + "driver." ) );
    dsd.setPoolProps( subset( props, p + "pool." ) );
    return dsd;
  }

  private static Properties subset( Properties props, String prefix )
  {
    Properties result = new Properties();
    for ( String name : props.stringPropertyNames() )
    {
      if ( name.startsWith( prefix ) )
      {
        // With prefix "BBLEARN.pool.", "BBLEARN.pool.max-pool-size" is stored as "max-pool-size".
        result.setProperty( name.substring( prefix.length() ), props.getProperty( name ) );
      }
    }
    return result;
  }

  /**
   * Registers a database under its descriptor's key (among the statistics databases when the descriptor says so),
   * replacing and closing any database registered there before.
   */
  public static synchronized void registerContext( DataStoreDescriptor descriptor ) throws InitializationException
  {
    // Built before the registry is touched, so a failing constructor leaves any earlier database
    // registered and open.
    BbDatabase db = new BbDatabase( descriptor );
    Map<String, BbDatabase> map = descriptor.isStatisticInstance() ? STATS_INSTANCES : INSTANCES;
    // The new database is put first and the old one closed after, so lookups move to the new pool
    // before the old one shuts.
    BbDatabase old = map.put( descriptor.getKey(), db );
    if ( old != null )
    {
      old.getConnectionManager().close();
    }
    // Only an ordinary database becomes the default; a default flag on a statistics descriptor is
    // ignored.
    if ( descriptor.isDefault() && !descriptor.isStatisticInstance() )
    {
      _defaultKey = descriptor.getKey();
    }
  }

  /** Closes every registered database. */
  public static synchronized void shutdown()
  {
    // Copies and clears both registries first, so lookups find nothing while the pools close.
    List<BbDatabase> all = new ArrayList<BbDatabase>( INSTANCES.values() );
    all.addAll( STATS_INSTANCES.values() );
    INSTANCES.clear();
    STATS_INSTANCES.clear();
    for ( BbDatabase db : all )
    {
      // A RuntimeException from one close is logged, and the remaining databases still close.
      try
      {
        db.getConnectionManager().close();
      }
      catch ( RuntimeException e )
      {
        LogServiceFactory.getInstance().logError( "Error closing database " + db.getDescriptor().getKey(), e );
      }
    }
  }

  /** The database registered under the key, or null. */
  public static BbDatabase getInstance( String key )
  {
    // A null key gives null instead of the NullPointerException that ConcurrentHashMap.get would
    // throw.
    return key == null ? null : INSTANCES.get( key );
  }

  public static BbDatabase getInstance( VirtualInstallation vi )
  {
    // The installation's bbUid is used as the database key.
    return getInstance( vi.getBbUid() );
  }

  public static BbDatabase getStatisticsInstance( String key )
  {
    return key == null ? null : STATS_INSTANCES.get( key );
  }

  /**
   * The key of the current virtual installation's database, or of the default database when no installation is
   * current.
   */
  public static String getDefaultInstanceName()
  {
    try
    {
      ContextManager cxMgr = ContextManagerFactory.getInstance();
      if ( cxMgr.isContextSet() )
      {
        String bbUid = cxMgr.getContext().getVirtualInstallation().getBbUid();
        // The uid counts only if a database is registered under it; otherwise the default key is
        // used.
        if ( bbUid != null && INSTANCES.containsKey( bbUid ) )
        {
          return bbUid;
        }
      }
    }
    catch ( RuntimeException | PersistenceException e )
    {
      // no context on this thread
    }
    // Null when no registered ordinary database was marked default.
    return _defaultKey;
  }

  public static BbDatabase getDefaultInstance()
  {
    // Throws rather than returning null, so callers need no null check.
    BbDatabase db = getInstance( getDefaultInstanceName() );
    if ( db == null )
    {
      throw new IllegalStateException( "No default database is registered" );
    }
    return db;
  }

  public static BbDatabase getStatisticsDefaultInstance()
  {
    String key = getDefaultInstanceName();
    // Tries the statistics database under the same key, then under "stats-" plus the key (e.g.
    // "stats-BBLEARN"). Failing both, it uses the ordinary default, which may throw.
    BbDatabase db = getStatisticsInstance( key );
    if ( db == null )
    {
      db = getStatisticsInstance( "stats-" + key );
    }
    return db == null ? getDefaultInstance() : db;
  }

  /** The key of the administration database (the one holding the virtual installations). */
  public static String getAdminInstanceName()
  {
    // Null when the file named neither an admin key nor a default database.
    return _adminKey != null ? _adminKey : _defaultKey;
  }

  /**
   * Closes the connections the current thread has left open in any database, logging them as leaks.
   */
  public static void releaseAllConnectionsOnThreadAndLogLeaks( String scope )
  {
    // Only ordinary databases are scanned, not statistics databases.
    for ( BbDatabase db : INSTANCES.values() )
    {
      // A warning is logged only when this reports that it released something.
      if ( db.getConnectionManager().cleanUnreleasedConnections() )
      {
        LogServiceFactory.getInstance().logWarning( "Released leaked connections of " + db.getDescriptor().getKey()
                                                    + " in " + scope );
      }
    }
  }

  public DataStoreDescriptor getDescriptor()
  {
    return _descriptor;
  }

  public ConnectionManager getConnectionManager()
  {
    return _connectionManager;
  }

  public DbType getType()
  {
    return _type;
  }

  public String getDatabaseType()
  {
    return _descriptor.getAppVersion().getType();
  }

  public AppVersion getAppVersion()
  {
    return _descriptor.getAppVersion();
  }

  public boolean isOracle()
  {
    // Identity comparison: true only when DbTypeFactory returned the DbTypes.Oracle object itself.
    return _type == DbTypes.Oracle;
  }

  public boolean isSqlServer()
  {
    return _type == DbTypes.SQLServer;
  }

  /**
   * The schema of this database, for structure changes; its connections come from this database's pool.
   */
  public DbSchema getSchema()
  {
    String key = _descriptor.getKey();
    // The statistics flag goes with the key because the same key may name one database in each
    // registry. The key fills both trailing arguments.
    return DbSchemaFactory.getSchema( _type, new BbDatabaseDataSource( key, _descriptor.isStatisticInstance() ),
                                      _descriptor.getDbName(), key, key );
  }

  /** How many values one statement may bind, e.g. in an IN list. */
  public int getMaximumNumberOfBindingParameters()
  {
    // 2000 on SQL Server, 1000 elsewhere. For example, 4500 ids on Oracle need five statements of
    // at most 1000 each.
    return isSqlServer() ? 2000 : 1000;
  }

  public String getDatabaseName()
  {
    return _descriptor.getDbName();
  }

  public String getDatabaseHost()
  {
    return _descriptor.getDbHost();
  }

  public String getDatabaseInstance()
  {
    return _descriptor.getDbInstance();
  }

  public String getDatabaseUser()
  {
    return _descriptor.getDbUser();
  }

  public int getConnectionUsage()
  {
    return _connectionUsage;
  }

  public void setConnectionUsage( int connectionUsage )
  {
    _connectionUsage = connectionUsage;
  }

  public Connection getConnection() throws ConnectionNotAvailableException
  {
    // Hand the connection back through releaseConnection on this same database.
    return _connectionManager.getConnection();
  }

  public void releaseConnection( Connection con )
  {
    _connectionManager.releaseConnection( con );
  }

  @Override
  public String toString()
  {
    return "BbDatabase{" + _descriptor + "}";
  }
}
