/*
 * Checks that the configuration service, once the test program has started, reports the Blackboard
 * home two folders above the service config file, a version value equal to the one read straight
 * from config/bb-config.properties, and the content folder under that home. It then checks that a
 * properties file added under its own path is read back under that same key.
 */
package blackboard.platform.config;

import static org.junit.Assert.assertEquals;

import blackboard.platform.TestProgram;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * The values of bb-config.properties and the -C custom properties reach the callers of
 * ConfigurationServiceFactory.
 */
public class ConfigurationServiceTest
{
  @Test
  public void bbConfigAndCustomPropertiesReachTheCallers() throws Exception
  {
    TestProgram.start();
    ConfigurationService config = ConfigurationServiceFactory.getInstance();

    // Made canonical because File equality compares the path text, so a relative or dotted form of
    // the same folder would fail the assertion.
    File home = TestProgram.SERVICE_CONFIG.getParentFile().getParentFile().getCanonicalFile();
    Properties bbConfig = new Properties();
    try ( InputStream in = new FileInputStream( new File( home, "config/bb-config.properties" ) ) )
    {
      bbConfig.load( in );
    }
    assertEquals( home, config.getBlackboardDir() );
    assertEquals( bbConfig.getProperty( "bbconfig.version.number" ), config.getBbProperty( "bbconfig.version.number" ) );
    assertEquals( new File( home, "content" ), config.getSharedContentDir() );

    File custom = File.createTempFile( "app", ".properties" );
    custom.deleteOnExit();
    try ( FileWriter w = new FileWriter( custom ) )
    {
      w.write( "app.setting=42\n" );
    }
    // as ApplicationLauncher does for -C <file>
    config.addCustomProperties( custom.getPath(), custom, false );
    assertEquals( "42", config.getCustomProperties( custom.getPath(), true ).getProperty( "app.setting" ) );
  }
}
