/*
 * A mutable holder of one database's settings, filled by BbDatabase.readDescriptor from the
 * settings file and then passed to registerContext. That method uses the key, the statistics flag
 * and the default flag to decide where the database is registered. The whole descriptor is then
 * handed to ConnectionManager. supportsLob derives its answer from the app version's database
 * type.
 */
package blackboard.db;

import blackboard.base.AppVersion;

import java.util.Properties;

/**
 * The settings of one database: where it is, how to log in, which JDBC driver and which connection pool (with their
 * properties) to use, and whether it is the default, the statistics or a virtual-installation template database.
 */
public class DataStoreDescriptor
{
  /**
   * Registration key; registering a second descriptor with the same key and statistics flag
   * replaces and closes the first.
   */
  private String _key;
  private AppVersion _appVersion;
  private String _jdbcUrl;
  private String _dbHost;
  /**
   * 0 when the settings file gives no port.
   */
  private int _dbPort;
  private String _dbName;
  private String _dbInstance;
  private String _dbInstanceType;
  private String _dbUser;
  /**
   * Left out of toString; readDescriptor stores an empty string when no password is set.
   */
  private String _dbPass;
  private String _driver;
  /**
   * Driver properties with their prefix stripped, e.g. BBLEARN.driver.loginTimeout is stored as
   * loginTimeout; the plain BBLEARN.driver entry is not among them, since the prefix ends with a
   * dot.
   */
  private Properties _driverProps;
  private String _poolClassName;
  /**
   * Pool properties likewise, e.g. BBLEARN.pool.max-pool-size is stored as max-pool-size.
   */
  private Properties _poolProps;
  private boolean _isDefault;
  /**
   * A statistics database is kept in a separate map and never becomes the default, even with the
   * default flag set.
   */
  private boolean _isStatisticInstance;
  private boolean _isVirtualTemplate;

  public String getKey()
  {
    return _key;
  }

  public void setKey( String key )
  {
    _key = key;
  }

  public AppVersion getAppVersion()
  {
    return _appVersion;
  }

  public void setAppVersion( AppVersion appVersion )
  {
    _appVersion = appVersion;
  }

  public String getJdbcUrl()
  {
    return _jdbcUrl;
  }

  public void setJdbcUrl( String jdbcUrl )
  {
    _jdbcUrl = jdbcUrl;
  }

  public String getDbHost()
  {
    return _dbHost;
  }

  public void setDbHost( String dbHost )
  {
    _dbHost = dbHost;
  }

  public int getDbPort()
  {
    return _dbPort;
  }

  public void setDbPort( int dbPort )
  {
    _dbPort = dbPort;
  }

  public String getDbName()
  {
    return _dbName;
  }

  public void setDbName( String dbName )
  {
    _dbName = dbName;
  }

  public String getDbInstance()
  {
    return _dbInstance;
  }

  public void setDbInstance( String dbInstance )
  {
    _dbInstance = dbInstance;
  }

  public String getDbInstanceType()
  {
    return _dbInstanceType;
  }

  public void setDbInstanceType( String dbInstanceType )
  {
    _dbInstanceType = dbInstanceType;
  }

  public String getDbUser()
  {
    return _dbUser;
  }

  public void setDbUser( String dbUser )
  {
    _dbUser = dbUser;
  }

  public String getDbPass()
  {
    return _dbPass;
  }

  public void setDbPass( String dbPass )
  {
    _dbPass = dbPass;
  }

  public String getDriver()
  {
    return _driver;
  }

  public void setDriver( String driver )
  {
    _driver = driver;
  }

  public Properties getDriverProps()
  {
    return _driverProps;
  }

  public void setDriverProps( Properties driverProps )
  {
    _driverProps = driverProps;
  }

  public String getPoolClassName()
  {
    return _poolClassName;
  }

  public void setPoolClassName( String poolClassName )
  {
    _poolClassName = poolClassName;
  }

  public Properties getPoolProps()
  {
    return _poolProps;
  }

  public void setPoolProps( Properties poolProps )
  {
    _poolProps = poolProps;
  }

  public boolean isDefault()
  {
    return _isDefault;
  }

  public void setIsDefault( boolean isDefault )
  {
    _isDefault = isDefault;
  }

  public boolean isStatisticInstance()
  {
    return _isStatisticInstance;
  }

  public void setIsStatisticInstance( boolean isStatisticInstance )
  {
    _isStatisticInstance = isStatisticInstance;
  }

  public boolean isVirtualTemplate()
  {
    return _isVirtualTemplate;
  }

  public void setIsVirtualTemplate( boolean isVirtualTemplate )
  {
    _isVirtualTemplate = isVirtualTemplate;
  }

  @Override
  public String toString()
  {
    return "DataStoreDescriptor{key=" + _key + ", url=" + _jdbcUrl + ", user=" + _dbUser + "}";
  }

  /**
   * Whether large text and binary columns are real LOBs read through Clob/Blob; PostgreSQL uses text and bytea
   * columns, read as strings and bytes.
   */
  public boolean supportsLob()
  {
    // A missing app version counts as supporting LOBs; otherwise only a type that
    // DbTypes.valueOfCaseInsensitive resolves to PostgreSQL returns false, so an Oracle descriptor
    // gives true.
    return _appVersion == null || DbTypes.valueOfCaseInsensitive( _appVersion.getType() ) != DbTypes.PostgreSQL;
  }
}
