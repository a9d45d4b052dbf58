package blackboard.db.schema;

import blackboard.db.DbConnectionSettings;
import blackboard.db.DbType;
import blackboard.db.DbTypeFactory;
import blackboard.platform.vxi.data.VirtualInstallation;

import com.google.common.base.Throwables;

import java.lang.reflect.Constructor;

import javax.sql.DataSource;

/**
 * Creates DbType-specific instances of {@link DbSchema}...
 */
public final class DbSchemaFactory
{
  /**
   * Holds static factory methods only; it is never instantiated.
   */
  private DbSchemaFactory()
  {
  }

  /**
   * Creates and returns a DbType-specific instance of {@link DbSchema}, given a DataSource, a
   * target database name and instance (if supported by the database), the super user name to use in
   * constructing the instance, and the group of servers.
   * 
   * @param dbType
   *          the DbType.
   * @param dataSource
   *          the DataSource for the given dbType instance
   * @param dbName
   *          the target database name.
   * @param dbKey
   *          the target database key, (i.e., host+instance)
   * @param dbIdentifier
   *          the target database unique identifier (i.e. hostname for Oracle or dbName for Sql
   *          Server).
   * @return the DbSchema instance.
   */
  public static DbSchema getSchema( DbType dbType, DataSource dataSource,
      String dbName, String dbKey, String dbIdentifier )
  {
    // The DbType names the implementing class, which must declare a constructor taking exactly
    // these five arguments.
    Class<? extends DbSchema> schemaClass = dbType.getProperties().getSchemaClass();
    try
    {
      // getDeclaredConstructor finds non-public constructors too, but newInstance still needs
      // access to them.
      Constructor<? extends DbSchema> constructor = schemaClass.getDeclaredConstructor(
          DbType.class, DataSource.class, String.class, String.class,
          String.class );
      return constructor.newInstance( dbType, dataSource, dbName, dbKey,
          dbIdentifier );
    }
    catch ( Exception e )
    {
      // Any reflective failure, including a missing constructor, is rethrown unchecked; checked
      // exceptions are wrapped in RuntimeException.
      throw Throwables.propagate( e );
    }
  }

  /**
   * Creates and returns a schema instance for a virtual installation.
   * 
   * @param vi
   *          the VI.
   * @return the schema instance.
   */
  public static DbSchema getSchema( VirtualInstallation vi )
  {
    // No driver type, TNS name or failover; a port of -1 means no failover port is set.
    String driverType = "";
    String tnsName = "";
    boolean failover = false;
    String failoverHost = "";
    int failoverPort = -1;
    // The installation uid is used as database name, schema user, key and identifier at once.
    String dbName = vi.getBbUid();
    DbType type = DbTypeFactory.getInstanceByTypeName( vi.getDbType() );
    DbConnectionSettings settings = DbConnectionSettings.createFor( type, vi.getDbHost(),
        vi.getDbPort(), vi.getDbInstance(), dbName, vi.getDbInstanceType(), driverType, tnsName,
        failover, failoverHost, failoverPort );

    return getSchema( type, settings, dbName, dbName, vi.getDbPass(), vi.getBbUid(), vi.getBbUid() );
  }
  

  /**
   * Creates and returns a statistics schema instance for a virtual installation.
   * 
   * @param vi
   *          the VI.
   * @return the schema instance.
   */
  public static DbSchema getStatsSchema( VirtualInstallation vi )
  {
    String driverType = "";
    String tnsName = "";
    boolean failover = false;
    String failoverHost = "";
    int failoverPort = -1;
    // The main schema is built first because the stats schema name comes from it.
    DbSchema viSchema = getSchema( vi );
    String dbName = viSchema.getStatsSchemaName();
    DbType type = DbTypeFactory.getInstanceByTypeName( vi.getDbType() );
    // Uses the stats host, port and instance but the main installation's instance type.
    DbConnectionSettings settings = DbConnectionSettings.createFor( type, vi.getStatDbHost(),
        vi.getStatDbPort(), vi.getStatisticDbInstance(), dbName, vi.getDbInstanceType(), driverType,
        tnsName, failover, failoverHost, failoverPort );

    // The key is the stats schema name while the identifier stays the installation uid.
    return getSchema( type, settings, dbName, dbName, vi.getStatDbPass(),
        viSchema.getStatsSchemaName(), vi.getBbUid() );
  }

  /**
   * Creates and returns a DbType-specific instance of {@link DbSchema}, given a target database
   * name and instance (if supported by the database), the super user name to use in constructing
   * the instance, and the group of servers.
   * 
   * @param dbType
   *          the DbType.
   * @param connectionSettings
   *          DbConnectionSettings object
   * @param dbName
   *          name of the target database.
   * @param dbUserName
   *          name of database user that owns the database schema
   * @param dbPassword
   *          password of schema user
   * @param dbKey
   *          the target database key, (i.e., host+instance)
   * @param dbIdentifier
   *          the target database unique identifier (i.e. hostname for Oracle or dbName for Sql
   *          Server).
   * @return the DbSchema instance.
   */
  public static DbSchema getSchema( DbType dbType,
      DbConnectionSettings connectionSettings, String dbName, String dbUserName,
      String dbPassword, String dbKey, String dbIdentifier )
  {
    Class<? extends DbSchema> schemaClass = dbType.getProperties().getSchemaClass();
    try
    {
      // Implementing classes must declare this seven-argument constructor as well as the
      // five-argument one.
      Constructor<? extends DbSchema> constructor = schemaClass.getDeclaredConstructor(
          DbType.class, DbConnectionSettings.class, String.class,
          String.class, String.class, String.class, String.class );
      return constructor.newInstance( dbType, connectionSettings, dbName,
          dbUserName, dbPassword, dbKey, dbIdentifier );
    }
    catch ( Exception e )
    {
      throw Throwables.propagate( e );
    }
  }
}
