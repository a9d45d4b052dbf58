package blackboard.db;

import blackboard.db.schema.DbSchema;
import blackboard.db.schema.DbSchemaFactory;
import blackboard.db.schema.DbSchemaUpdater;
import blackboard.platform.BbServiceManager;
import blackboard.platform.config.ConfigurationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Installs the shipped schema (every folder under blackboard/config/schema/) into the test database through the
 * program's own installer, DbSchemaUpdater with PostgreSQLSchema, once per JVM. The database settings are those of
 * blackboard/config/bb-config.properties.
 */
public final class TestSchema
{
  /** The program's home, from the project root (the working directory of the tests). */
  public static final File HOME = new File( System.getProperty( "basedir", "." ), "blackboard" );

  /**
   * Read and written only inside the synchronized install.
   */
  private static boolean _installed = false;

  private TestSchema()
  {
  }

  /**
   * Installs at most once per JVM; if update throws, the flag stays false and the next call tries
   * again.
   */
  public static synchronized void install() throws Exception
  {
    if ( !_installed )
    {
      update();
      _installed = true;
    }
  }

  /** Runs the installer over all schema folders. */
  static void update() throws Exception
  {
    Properties props = new Properties();
    try ( InputStream in = new FileInputStream( new File( HOME, "config/bb-config.properties" ) ) )
    {
      props.load( in );
    }
    // The installer gets the tests' home as its base directory, whatever the file says.
    props.setProperty( "bbconfig.basedir", HOME.getPath() );
    String name = props.getProperty( "bbconfig.database.server.instancename" );
    DbType type = DbTypeFactory.getInstanceByTypeName( "pgsql" );
    DbConnectionSettings settings = new DbConnectionSettings.PostgreSQLConnectionSettings(
        props.getProperty( "bbconfig.database.server.fullhostname" ),
        Integer.parseInt( props.getProperty( "bbconfig.database.server.portnumber" ) ), name );
    DbSchema schema = DbSchemaFactory.getSchema( type, settings, name, props.getProperty( "bbconfig.database.user" ),
                                                 props.getProperty( "bbconfig.database.password", "" ), name,
                                                 props.getProperty( "bbconfig.database.identifier" ) );
    // The installer reads settings through the configuration service, so the service manager runs with the config and
    // log services of the shipped service config while it installs (unless the program already runs), and stops
    // afterwards.
    Properties services = new Properties();
    try ( InputStream in = new FileInputStream( new File( HOME, "config/service-config.properties" ) ) )
    {
      services.load( in );
    }
    // Keeps only the configuration, general and log service entries, so no other service of the
    // shipped config starts here.
    services.keySet().removeIf( k -> !k.toString().matches( "blackboard\\.service\\.(impl\\.config|general\\..*|name\\.log|impl\\.log|log\\..*)" ) );
    // When the configuration service is already up, it is reused and left running.
    boolean running = BbServiceManager.isServiceInitialized( ConfigurationService.class.getName() );
    if ( !running )
    {
      BbServiceManager.init( HOME, services, false );
    }
    // listFiles gives no fixed order, so the folders are sorted by path; a missing schema folder
    // gives null and fails at the sort.
    File[] dirs = new File( HOME, "config/schema" ).listFiles( File::isDirectory );
    Arrays.sort( dirs );
    try
    {
      // Arrays.asList is fixed-size; the updater gets a resizable copy.
      new DbSchemaUpdater( new ArrayList<File>( Arrays.asList( dirs ) ), schema, props, name ).update();
    }
    finally
    {
      // Shuts down only what this method started.
      if ( !running )
      {
        BbServiceManager.shutdown();
      }
    }
  }
}
