/*
 * Logs a debug line and an info line that share a unique marker. It then polls the services log
 * file up to 50 times, 100 ms apart, until the info line appears. Finally it asserts that the
 * debug line is absent, which shows the log filters below information level.
 */
package blackboard.platform.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.platform.TestProgram;
import blackboard.platform.config.ConfigurationServiceFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * LogServiceFactory writes to the logs of the service config at their verbosity
 * (services: information).
 */
public class LogServiceTest
{
  @Test
  public void writesToTheDefinedLogAtItsVerbosity() throws Exception
  {
    TestProgram.start();
    String marker = "log-test-" + System.nanoTime();
    LogService log = LogServiceFactory.getInstance();
    log.logDebug( marker + " debug" );
    log.logInfo( marker + " info" );

    File file = new File( ConfigurationServiceFactory.getInstance().getBlackboardDir(), "logs/bb-services-log.txt" );
    String text = "";
    for ( int i = 0; i < 50 && !text.contains( marker + " info" ); i++ )
    {
      Thread.sleep( 100 );
      // The file may not exist yet, so a missing file reads as empty. The whole file is reread as
      // UTF-8 on each pass.
      text = file.exists() ? new String( Files.readAllBytes( file.toPath() ), "UTF-8" ) : "";
    }
    assertTrue( text.contains( marker + " info" ) );
    assertFalse( text.contains( marker + " debug" ) );
  }
}
