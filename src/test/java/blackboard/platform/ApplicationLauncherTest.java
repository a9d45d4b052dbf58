/*
 * Runs ApplicationLauncher in a child JVM through TestProgram.launch and checks its exit status
 * and output. ReportingApplication, launched for host localhost, prints that host and exits with
 * 1; a launch with no arguments prints the usage error and exits with 255.
 */
package blackboard.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starting, running and stopping an application, its exit status, and the context the launcher sets (-V).
 */
public class ApplicationLauncherTest
{
  /**
   * launch needs the schema to be installed, so start runs once before any test.
   */
  @BeforeClass
  public static void installSchema()
  {
    TestProgram.start();
  }

  @Test
  public void runsTheApplicationInTheHostContextAndExitsWithItsStatus() throws Exception
  {
    String[] out = new String[ 1 ];
    int status = TestProgram.launch( out, "-A", ReportingApplication.class.getName(), "-V", "localhost" );
    // The child's output is the assertion message, so a wrong status shows what the child printed.
    assertEquals( out[ 0 ], 1, status );
    assertTrue( out[ 0 ], out[ 0 ].contains( "host=localhost" ) );
  }

  @Test
  public void missingApplicationPrintsTheUsageAndFails() throws Exception
  {
    String[] out = new String[ 1 ];
    int status = TestProgram.launch( out );
    assertEquals( out[ 0 ], 255, status );
    assertTrue( out[ 0 ], out[ 0 ].contains( "Invalid parameter list provided" ) );
  }
}
