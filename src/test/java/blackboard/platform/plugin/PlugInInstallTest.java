package blackboard.platform.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import blackboard.platform.TestProgram;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Installs a plug-in package made here (a war holding WEB-INF/bb-manifest.xml). With no licence an
 * unsigned package is refused; the rest runs behind that check, on a package taken as signed.
 */
public class PlugInInstallTest
{
  private static final String MANIFEST =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<manifest><plugin>"
      + "<name value=\"Test tool\"/><handle value=\"%s\"/><description value=\"A test plug-in\"/>"
      + "<version value=\"1.0.0\"/><requires><bbversion value=\"1.0.0\"/></requires>"
      + "<vendor><id value=\"tst\"/><name value=\"Test vendor\"/><url value=\"http://localhost/\"/>"
      + "<description value=\"\"/></vendor><http-actions/></plugin></manifest>";

  @BeforeClass
  public static void start()
  {
    TestProgram.start();
  }

  private static File makeWar(String handle) throws Exception
  {
    File war = File.createTempFile(handle, ".war");
    war.deleteOnExit();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war)))
    {
      zip.putNextEntry(new ZipEntry("WEB-INF/bb-manifest.xml"));
      zip.write(String.format(MANIFEST, handle).getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
    return war;
  }

  @Test
  public void unsignedPackageIsRefusedWithoutLicence() throws Exception
  {
    try
    {
      new PackageInstaller(makeWar("unsigned")).install();
      fail("an unsigned package was installed without a licence");
    }
    catch (BadPackageDefException e)
    {
      assertNull(PlugInManagerFactory.getInstance().getPlugIn("tst", "unsigned", true));
    }
  }

  @Test
  public void installListMakeAvailableAndRemove() throws Exception
  {
    new PackageInstaller(makeWar("lifecycle"), true).install();
    PlugInManager mgr = PlugInManagerFactory.getInstance();
    PlugIn plugIn = mgr.getPlugIn("tst", "lifecycle", true);
    assertNotNull(plugIn);
    assertEquals("Test tool", plugIn.getName());

    mgr.enablePlugIn(plugIn.getId());
    assertEquals(PlugIn.Status.AVAILABLE, mgr.getPlugIn(plugIn.getId()).getStatus());
    mgr.disablePlugIn(plugIn.getId());
    assertEquals(PlugIn.Status.UNAVAILABLE, mgr.getPlugIn(plugIn.getId()).getStatus());

    mgr.removePlugIn(plugIn.getId());
    assertNull(mgr.getPlugIn("tst", "lifecycle", true));
  }
}
