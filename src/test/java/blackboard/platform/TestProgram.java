package blackboard.platform;

import blackboard.db.TestSchema;
import blackboard.platform.context.ContextManagerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shared test start-up: installs the schema and starts the services of the shipped service
 * config once per JVM, the way {@link ApplicationLauncher} does.
 */
public final class TestProgram
{
  /** The shipped service config, from the project root (the working directory of the tests). */
  public static final File SERVICE_CONFIG =
      new File( System.getProperty( "basedir", "." ), "blackboard/config/service-config.properties" );

  /**
   * Read and written only inside the synchronized start.
   */
  private static boolean _started = false;

  private TestProgram()
  {
  }

  /**
   * Starts the program once, then gives the calling thread the context that {@link ApplicationLauncher} gives an
   * application: the default virtual host and the user "administrator".
   */
  public static synchronized void start()
  {
    // Later calls install and start nothing again; they only clear the calling thread's context
    // and set it afresh.
    if ( _started )
    {
      ContextManagerFactory.getInstance().purgeContext();
      ApplicationLauncher.setRunningContext( null );
      return;
    }
    try
    {
      // The schema must exist before the services start, and the services before the program
      // reports ready for requests.
      TestSchema.install();
      BbServiceManager.init( SERVICE_CONFIG.getPath() );
      ApplicationLauncher.fireReadyForRequests();
    }
    catch ( Exception e )
    {
      throw new IllegalStateException( "Could not start the program", e );
    }
    // Reached only after a successful start. A failed start leaves _started false, so the next
    // call tries again.
    Runtime.getRuntime().addShutdownHook( new Thread( BbServiceManager::shutdown, "TestProgram shutdown" ) );
    _started = true;
    ApplicationLauncher.setRunningContext( null );
  }

  /**
   * Runs <code>ApplicationLauncher -S &lt;service config&gt; args</code> in a child JVM with the
   * class path of the tests (the schema must be installed).
   *
   * @return the exit status, and the output in out[0]
   */
  public static int launch( String[] out, String... args ) throws IOException, InterruptedException
  {
    // The child runs on the same JVM and class path as the tests.
    List<String> cmd = new ArrayList<String>( Arrays.asList( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
        "-cp", System.getProperty( "java.class.path" ), ApplicationLauncher.class.getName() ) );
    cmd.add( "-S" );
    cmd.add( SERVICE_CONFIG.getPath() );
    cmd.addAll( Arrays.asList( args ) );
    // Error output is merged into standard output and read to the end before waitFor, so the child
    // cannot block on a full pipe.
    Process p = new ProcessBuilder( cmd ).redirectErrorStream( true ).start();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    p.getInputStream().transferTo( output );
    out[ 0 ] = output.toString();
    return p.waitFor();
  }
}
