/*
 * Registers a module XML, read from a byte stream once for the class, that declares an extension
 * whose class is EchoApplication. Each test then runs ExtensionApplicationLauncher with -e and an
 * id. EchoApplication writes its arguments to the static _args, which is how the test sees what
 * the launcher passed.
 */
package blackboard.platform.extension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import blackboard.platform.ResultCode;
import blackboard.platform.TestProgram;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.extension.source.ModuleXmlParser;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * <code>-A ExtensionApplicationLauncher -e &lt;id&gt; args</code> runs the extension
 * application a plug-in handed in with its module XML.
 */
public class ExtensionApplicationLauncherTest
{
  /**
   * The extension id "echo" inside namespace "test.plugin" is launched below as test.plugin.echo.
   */
  private static final String MODULE =
      "<modules><module namespace=\"test.plugin\">"
          + "<extension id=\"echo\" point=\"blackboard.platform.extensionApplication\" class=\""
          + EchoApplication.class.getName() + "\"/></module></modules>";

  /**
   * Static, so the application instance the launcher creates and the test share it; only
   * EchoApplication.main sets it.
   */
  static String[] _args;

  /** The plug-in's application: keeps its arguments. */
  public static class EchoApplication implements ExtensionApplication
  {
    public void main( String[] args )
    {
      _args = args;
    }
  }

  @BeforeClass
  public static void startAndRegisterPlugIn() throws Exception
  {
    TestProgram.start();
    new ModuleXmlParser().register( new ByteArrayInputStream( MODULE.getBytes( "UTF-8" ) ) );
  }

  @Test
  public void runsTheExtensionWithTheRemainingArguments() throws Exception
  {
    ExtensionApplicationLauncher launcher = new ExtensionApplicationLauncher();
    // "-e" and its id go to the launcher; the remaining "a" and "b" are expected to reach the
    // application.
    launcher.init( ConfigurationServiceFactory.getInstance(), new String[] { "-e", "test.plugin.echo", "a", "b" } );
    assertEquals( ResultCode.SUCCESS, launcher.execute() );
    assertArrayEquals( new String[] { "a", "b" }, _args );
  }

  @Test
  public void unknownExtensionFails() throws Exception
  {
    ExtensionApplicationLauncher launcher = new ExtensionApplicationLauncher();
    // No extension is registered under this id, so execute is expected to throw.
    launcher.init( ConfigurationServiceFactory.getInstance(), new String[] { "-e", "test.plugin.none" } );
    try
    {
      launcher.execute();
      fail();
    }
    catch ( IllegalArgumentException e )
    {
      assertEquals( "Can't find extension test.plugin.none", e.getMessage() );
    }
  }
}
