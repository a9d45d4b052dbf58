package blackboard.db;

import blackboard.util.StringUtil;

import com.google.common.base.Preconditions;

/**
 * Instances of this class represent the settings based on the database type.
 * 
 */
public abstract class DbConnectionSettings
{

  /**
   * This class represents common connection settings for a database.
   * 
   */
  private String _hostname;
  /**
   * Port must be positive; the private constructor checks this, so every subclass instance has a
   * non-null hostname and a port above zero.
   */
  private int _port;
  /**
   * Username and password are not set by any constructor and stay null until their setters are
   * called.
   */
  private String _username;
  private String _password;

  /**
   * Private, so only the nested subclasses below can extend this class and createFor is the
   * intended way to build one.
   */
  private DbConnectionSettings(String hostname, int port)
  {
    Preconditions.checkArgument(port > 0);
    _hostname = Preconditions.checkNotNull(hostname);
    _port = port;
  }

  public String getHostname()
  {
    return _hostname;
  }

  public int getPort()
  {
    return _port;
  }

  public String getUsername()
  {
    return _username;
  }

  public void setUsername(String username)
  {
    _username = username;
  }

  public String getPassword()
  {
    return _password;
  }

  public void setPassword(String password)
  {
    _password = password;
  }

  /**
   * 
   * This class contains several common settings found in a jdbc connection
   * string
   * 
   */
  public static class OracleConnectionSettings extends DbConnectionSettings
  {
    /**
     * This class represents connection settings for an Oracle database.
     * 
     */
    public static final String NAMETYPE_SID = "SID";
    /**
     * Returned by getDriverType when the stored driver type is empty.
     */
    public static final String THIN_DRIVER = "thin";
    /**
     * Not applied by the constructor; a caller wanting the usual Oracle port must pass it
     * explicitly.
     */
    public static final int DEFAULT_PORT = 1521;

    private String _driverType;
    private String _instanceNameType;
    private String _instanceName;
    private String _tnsName;

    /**
     * All string arguments must be non-null, but empty strings are accepted; instance name type
     * and driver type fall back to defaults on empty.
     */
    public OracleConnectionSettings(String hostname,
                                    int port,
                                    String instanceNameType,
                                    String instanceName,
                                    String driverType,
                                    String tnsName)
    {
      super(hostname, port);
      _instanceNameType = Preconditions.checkNotNull(instanceNameType);
      _instanceName = Preconditions.checkNotNull(instanceName);
      _driverType = Preconditions.checkNotNull(driverType);
      _tnsName = Preconditions.checkNotNull(tnsName);
    }

    public String getInstanceNameType()
    {
      // An empty name type is read as SID, so the stored value may differ from what callers see.
      if (StringUtil.isEmpty(_instanceNameType))
      {
        return NAMETYPE_SID;
      }
      return _instanceNameType;
    }

    public String getInstanceName()
    {
      return _instanceName;
    }

    public String getDriverType()
    {
      // An empty driver type is read as the thin driver.
      if (StringUtil.isEmpty(_driverType))
      {
        return THIN_DRIVER;
      }
      return _driverType;
    }

    public String getTnsName()
    {
      return _tnsName;
    }
  }

  /**
   * This class represents connection settings for a PostgreSQL database.
   * 
   */
  public static class PostgreSQLConnectionSettings extends DbConnectionSettings
  {

    private String _databaseName;

    public PostgreSQLConnectionSettings(String hostname,
                                        int port,
                                        String databaseName)
    {
      super(hostname, port);
      // Null fails with NullPointerException before the emptiness check, which fails with
      // IllegalArgumentException and a message.
      _databaseName = Preconditions.checkNotNull(databaseName);
      Preconditions.checkArgument(StringUtil.notEmpty(databaseName),
                                  "A database name is required for PostgreSQL");
    }

    public String getDatabaseName()
    {
      return _databaseName;
    }
  }

  /**
   * This class represents connection settings for a SQL Server database.
   * 
   */
  public static class SQLServerConnectionSettings extends DbConnectionSettings
  {

    private String _databaseName;
    private String _instanceName;
    private boolean _failover;
    private String _failoverHost;
    /**
     * Failover port is not validated, unlike the main port; zero or negative values are kept as
     * given.
     */
    private int _failoverPort;

    public SQLServerConnectionSettings(String hostname,
                                       int port,
                                       String instanceName,
                                       String databaseName,
                                       boolean failover,
                                       String failoverHost,
                                       int failoverPort)
    {
      super(hostname, port);
      _databaseName = Preconditions.checkNotNull(databaseName);
      _instanceName = Preconditions.checkNotNull(instanceName);
      _failover = failover;
      // The failover host must be non-null even when failover is false.
      _failoverHost = Preconditions.checkNotNull(failoverHost);
      _failoverPort = failoverPort;
    }

    public String getDatabaseName()
    {
      return _databaseName;
    }

    /**
     * Returns this so calls can be chained; unlike the constructor it accepts null.
     */
    public SQLServerConnectionSettings setDatabaseName(String databaseName)
    {
      _databaseName = databaseName;
      return this;
    }

    public String getInstanceName()
    {
      return _instanceName;
    }

    public boolean getFailover()
    {
      return _failover;
    }

    public String getFailoverHost()
    {
      return _failoverHost;
    }

    public int getFailoverPort()
    {
      return _failoverPort;
    }

  }

  /**
   * Creates the connection settings for the given database type from the provided column values.
   * 
   * @param type
   *          The database type
   * @param hostname
   *          The hostname where the database is running
   * @param port
   *          The port where the service is running on
   * @param instanceName
   *          The oracle instance or microsoft instance where the database is accessed
   * @param databaseName
   *          The postgres or microsoft database name
   * @param instanceNameType
   *          The instance type of the connection string
   * @param driverType
   *          The driver type of the connection string
   * @return The connection settings based on the column values
   */
  public static DbConnectionSettings createFor(DbType type,
                                               String hostname,
                                               int port,
                                               String instanceName,
                                               String databaseName,
                                               String instanceNameType,
                                               String driverType,
                                               String tnsName,
                                               boolean failover,
                                               String failoverHost,
                                               int failoverPort)
  {
    // Dispatch uses the deprecated type name, so only "oracle", "pgsql" and "mssql" are
    // recognised; any other name throws.
    String typeName = type.getTypeName();

    if ("oracle".equals(typeName))
    {
      return new OracleConnectionSettings(hostname,
                                          port,
                                          instanceNameType,
                                          instanceName,
                                          driverType,
                                          tnsName);
    }
    else if ("pgsql".equals(typeName))
    {
      // Instance name, name type, driver type, TNS name and failover values are ignored for
      // PostgreSQL.
      return new PostgreSQLConnectionSettings(hostname, port, databaseName);
    }
    else if ("mssql".equals(typeName))
    {
      return new SQLServerConnectionSettings(hostname,
                                             port,
                                             instanceName,
                                             databaseName,
                                             failover,
                                             failoverHost,
                                             failoverPort);
    }
    else
    {
      // Reached for any type name not matched above, including a null name.
      throw new IllegalArgumentException("Invalid database type specified: "
                                         + typeName);
    }

  }
}
