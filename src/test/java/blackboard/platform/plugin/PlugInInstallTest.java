/*
 * Builds plug-in wars in a temp file and drives PackageInstaller and PlugInManager against the
 * started test program, checking what an install leaves in the database. Each war holds the
 * manifest template filled with one handle, and most tests vary it through String.replace on fixed
 * substrings before packaging. One test checks that an unsigned package is refused. Others
 * install, enable, disable and remove a plug-in, replace its entitlements with a new version,
 * deploy a plug-in that depends on another, and create schema tables. Several handles get a
 * System.nanoTime() suffix so that reruns against the same database do not meet earlier installs.
 */
package blackboard.platform.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.platform.TestProgram;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.AccessManagerServiceFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.persist.SystemRoleEntitlementDbLoader;
import blackboard.platform.security.persist.SystemRoleEntitlementDbPersister;
import blackboard.platform.security.persist.EntitlementDbLoader;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.portal.persist.ChannelDbLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.common.base.Supplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Installs a plug-in package made here (a war holding WEB-INF/bb-manifest.xml). With no licence an
 * unsigned package is refused; the rest runs behind that check, on a package taken as signed.
 */
public class PlugInInstallTest
{
  /**
   * Every %1$s is the same handle. It becomes the plug-in handle, the entitlement uid prefix, the
   * content-handler handle resource/x-<handle> and the channel ext-ref <handle>-news, which the
   * lifecycle test looks up. Tests edit this text by exact substring replacement, so changing the
   * entitlement line, the version/requires run, </requires>, <http-actions/> or <entitlements>
   * silently stops those replacements from matching.
   */
  private static final String MANIFEST =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<manifest><plugin>"
      + "<name value=\"Test tool\"/><handle value=\"%1$s\"/><description value=\"A test plug-in\"/>"
      + "<version value=\"1.0.0\"/><requires><bbversion value=\"1.0.0\"/></requires>"
      + "<vendor><id value=\"tst\"/><name value=\"Test vendor\"/><url value=\"http://localhost/\"/>"
      + "<description value=\"\"/></vendor><http-actions/>"
      + "<entitlements><entitlement uid=\"%1$s.tool.EXECUTE\" label=\"Use\" type=\"Course\" template=\"course.content.VIEW\"/></entitlements>"
      + "<content-handlers><content-handler><name value=\"Test item\"/><handle value=\"resource/x-%1$s\"/>"
      + "<http-actions><create value=\"create.jsp\"/><modify value=\"modify.jsp\"/><remove value=\"remove.jsp\"/></http-actions>"
      + "<icons><listitem value=\"icon.gif\"/><toolbar value=\"icon.gif\"/></icons>"
      + "</content-handler></content-handlers>"
      + "<module-defs><rss-channel ext-ref=\"%1$s-news\" title=\"News\"><data-url>http://localhost/rss</data-url></rss-channel></module-defs>"
      + "</plugin></manifest>";

  @BeforeClass
  public static void start()
  {
    // Each test depends on the platform services and database this starts, so it runs once before
    // any test in the class.
    TestProgram.start();
  }

  private static File makeWar(String handle) throws Exception
  {
    // Fills the template with the handle and adds no further entries.
    return makeWar(handle, String.format(MANIFEST, handle));
  }

  /** A war holding the manifest and, after it, each further entry given as a name and its text. */
  private static File makeWar(String handle, String manifest, String... entries) throws Exception
  {
    // The handle is the temp-file prefix, so the war's file name starts with it; the unsigned test
    // checks that the error message names this file.
    File war = File.createTempFile(handle, ".war");
    war.deleteOnExit();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war)))
    {
      zip.putNextEntry(new ZipEntry("WEB-INF/bb-manifest.xml"));
      zip.write(manifest.getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
      // The varargs are read in pairs, name then text, so callers must pass an even count. For
      // example, the schema test passes one pair, "WEB-INF/tables/schema.xml" and its XML.
      for (int i = 0; i < entries.length; i += 2)
      {
        zip.putNextEntry(new ZipEntry(entries[i]));
        zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    return war;
  }

  @Test
  public void unsignedPackageIsRefusedWithoutLicence() throws Exception
  {
    // This is the one test that uses the single-argument constructor, so nothing marks the package
    // as signed.
    File war = makeWar("unsigned");
    try
    {
      new PackageInstaller(war).install();
      fail("an unsigned package was installed without a licence");
    }
    catch (BadPackageDefException e)
    {
      // A refusal must name the offending war and must leave no plug-in registered under vendor
      // tst and this handle.
      assertTrue(e.getMessage().contains(war.getName()));
      assertNull(PlugInManagerFactory.getInstance().getPlugIn("tst", "unsigned", true));
    }
  }

  @Test
  public void badManifestIsRefusedWithItsWarnings() throws Exception
  {
    try
    {
      // Cutting ".tool.EXECUTE" to ".tool" turns the entitlement uid into "badent.tool". The
      // constructor itself must throw, before install is ever called, and the failure must carry a
      // warning.
      new PackageInstaller(makeWar("badent", String.format(MANIFEST, "badent").replace(".tool.EXECUTE", ".tool")), true);
      fail("a manifest with a bad entitlement was accepted");
    }
    catch (BadPackageDefException e)
    {
      // The message names the plug-in as vendor-handle, here "tst" and "badent".
      assertEquals("The manifest of the plug-in tst-badent is not valid.", e.getMessage());
      assertTrue(e.getWarnings().get(0).toString().contains("badent.tool must end in .VIEW"));
    }
  }

  /** A manifest read without installing (as plug-in discovery does) keeps its required web services. */
  @Test
  public void readManifestKeepsRequiredWebservices() throws Exception
  {
    // Inserts a required-webservices block after the top-level empty <http-actions/>. That is the
    // first match, because the content handler's http-actions element is not empty.
    String manifest = String.format(MANIFEST, "wsread").replace("<http-actions/>",
        "<http-actions/><required-webservices><tool-login><service name=\"Context.WS\"/></tool-login></required-webservices>");
    // ReadOnly mode parses the manifest straight from a byte stream, so no war and no install are
    // involved.
    PlugIn plugIn = new PackageInstaller(PackageInstaller.InstallerMode.ReadOnly)
        .readPlugIn(new ByteArrayInputStream(manifest.getBytes(StandardCharsets.UTF_8)), false, true, true);
    assertEquals(Collections.singletonList("Context.WS"), plugIn.getManifest().getRequiredWebservices());
  }

  @Test
  public void installListMakeAvailableAndRemove() throws Exception
  {
    new PackageInstaller(makeWar("lifecycle"), true).install();
    PlugInManager mgr = PlugInManagerFactory.getInstance();
    // A lookup by vendor and handle shows that the install registered the plug-in.
    PlugIn plugIn = mgr.getPlugIn("tst", "lifecycle", true);
    assertNotNull(plugIn);
    assertEquals("Test tool", plugIn.getName());
    // The entitlement, the content handler and the RSS channel declared in the manifest must all
    // exist afterwards. The first two must point back to this plug-in's id.
    assertEquals(plugIn.getId(), EntitlementDbLoader.Default.getInstance().loadByEntitlementUid("lifecycle.tool.EXECUTE").getPlugInId());
    assertEquals(plugIn.getId(), ContentHandlerDbLoader.Default.getInstance().loadByHandle("resource/x-lifecycle").getPlugInId());
    assertEquals("News", ChannelDbLoader.Default.getInstance().heavyLoadByExtRef("lifecycle-news").getTitle());

    // Enable and disable are each checked by reloading the plug-in by id and reading its stored
    // status.
    mgr.enablePlugIn(plugIn.getId());
    assertEquals(PlugIn.Status.AVAILABLE, mgr.getPlugIn(plugIn.getId()).getStatus());
    mgr.disablePlugIn(plugIn.getId());
    assertEquals(PlugIn.Status.UNAVAILABLE, mgr.getPlugIn(plugIn.getId()).getStatus());

    // After removal the vendor/handle lookup must return null again.
    mgr.removePlugIn(plugIn.getId());
    assertNull(mgr.getPlugIn("tst", "lifecycle", true));
  }

  /**
   * An entitlement made on the template of a system role's one is granted to that role; a new version of the plug-in
   * without it takes it away.
   */
  @Test
  public void updateKeepsOnlyTheEntitlementsOfTheNewVersion() throws Exception
  {
    // A fresh handle per run means the first install really is new and the second is an update of
    // it.
    String handle = "entup" + System.nanoTime();
    String admin = handle + ".admin.VIEW";
    // Adds a System-type entitlement based on the system.course.CREATE template. The class comment
    // says such an entitlement is granted to the role that holds its template.
    new PackageInstaller(makeWar(handle, String.format(MANIFEST, handle).replace("<entitlements>",
        "<entitlements><entitlement uid=\"" + admin + "\" label=\"Admin\" type=\"System\" template=\"system.course.CREATE\"/>")),
                         true).install();
    // The grant is checked through the role's entitlement set, not through the grant table.
    assertTrue(User.SystemRole.SYSTEM_ADMIN.getEntitlements().has(new Entitlement(admin)));

    // The same handle at version 1.0.1 with the unmodified template, so the admin entitlement is
    // no longer declared.
    new PackageInstaller(makeWar(handle, String.format(MANIFEST, handle).replace("<version value=\"1.0.0\"/><requires>",
        "<version value=\"1.0.1\"/><requires>")), true).install();
    // Only the admin entitlement is gone; the tool entitlement that both versions declare
    // survives.
    assertNull(EntitlementDbLoader.Default.getInstance().loadByEntitlementUid(admin));
    assertNotNull(EntitlementDbLoader.Default.getInstance().loadByEntitlementUid(handle + ".tool.EXECUTE"));
    assertFalse(User.SystemRole.SYSTEM_ADMIN.getEntitlements().has(new Entitlement(admin)));
    // the grant the removed entitlement leaves behind is deleted through its persister
    SystemRoleEntitlementDbLoader grants = SystemRoleEntitlementDbLoader.Default.getInstance();
    // Looks up the grant by role identifier "Z" and the entitlement uid, then deletes it by id.
    // This only works if such a row still exists after the update.
    SystemRoleEntitlementDbPersister.Default.getInstance().deleteById(grants.loadByRoleIdentifierAndEntitlement("Z", admin).getId());
    // Afterwards no grant rows remain for the removed uid.
    assertTrue(grants.loadByEntitlementId(admin).isEmpty());
  }

  /**
   * Making an inactive plug-in available deploys it with the plug-ins it depends on, as the rebuild does, not with
   * the ones depending on it.
   */
  @Test
  public void activatingDeploysWithTheDependencies() throws Exception
  {
    final String base = "depbase" + System.nanoTime();
    final String user = "depuser" + System.nanoTime();
    new PackageInstaller(makeWar(base), true).install();
    // The second plug-in declares in its requires section that it needs the base plug-in at
    // version 1.0.0 or later.
    new PackageInstaller(makeWar(user, String.format(MANIFEST, user).replace("</requires>",
        "<plugin-versions><plugin-version vendor=\"tst\" handle=\"" + base + "\" min=\"1.0.0\"/></plugin-versions></requires>")),
                         true).install();
    // Collects the dependency list passed to each deploy call, in call order.
    final List<List<PlugIn>> deployed = new ArrayList<List<PlugIn>>();
    // A separate manager is built by hand so that its Deployer can be replaced. The factory
    // instance would deploy for real.
    final PlugInManager mgr = new PlugInManager();
    mgr.serviceInit(ConfigurationServiceFactory.getInstance(), LogServiceFactory.getInstance(), ContextManagerFactory.getInstance(),
                    AccessManagerServiceFactory.getInstance(), FileSystemServiceFactory.getInstance(),
                    BundleManagerFactory.getInstance().getBundle("plugin"), new Supplier<Deployer>() {
          @Override
          public Deployer get()
          {
            // The overridden deploy records the dependency list and deploys nothing.
            return new Deployer(mgr, LogServiceFactory.getInstance()) {
              @Override
              void deploy(PlugIn plugIn, VirtualInstallation vi, List<PlugIn> dependencies)
              {
                deployed.add(dependencies);
              }
            };
          }
        }, new Supplier<PlugInDependencyDelegate>() {
          @Override
          public PlugInDependencyDelegate get()
          {
            return new PlugInDependencyDelegate(mgr);
          }
        });
    PlugIn userPlugIn = mgr.getPlugIn("tst", user, true);
    // The test only goes on from a plug-in that is INACTIVE after install.
    assertEquals(PlugIn.Status.INACTIVE, userPlugIn.getStatus());
    // Drops anything recorded before enabling, so the counts below cover only the enablePlugIn
    // call.
    deployed.clear();
    mgr.enablePlugIn(userPlugIn.getId());
    // Exactly one deploy, whose dependency list holds only the base plug-in. The dependant
    // plug-in's own record is not in it.
    assertEquals(1, deployed.size());
    assertEquals(1, deployed.get(0).size());
    assertEquals(base, deployed.get(0).get(0).getHandle());
  }

  /** The first schema update of a plug-in (no update recorded yet) creates the tables of the schema it names. */
  @Test
  public void firstSchemaUpdateCreatesTheTables() throws Exception
  {
    String handle = "schup" + System.nanoTime();
    // The table is named after the handle, so the information_schema check can find this table and
    // no earlier one.
    new PackageInstaller(makeWar(handle, String.format(MANIFEST, handle), "WEB-INF/tables/schema.xml",
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<schema><table name=\"" + handle + "\">"
        + "<column name=\"pk1\" data-type=\"int\" nullable=\"false\"/></table></schema>"), true).install();

    // Names the plug-in by vendor and handle and points at the tables folder packed into its war.
    // The last argument is null here.
    new PlugInSchemaUpdater("tst", handle, "WEB-INF/tables", null).execute();

    Connection con = ConnectionManager.getDefaultConnection();
    try (PreparedStatement stmt = con.prepareStatement("SELECT count(*) FROM information_schema.tables WHERE table_name = ?"))
    {
      stmt.setString(1, handle);
      try (ResultSet rs = stmt.executeQuery())
      {
        // count(*) always yields one row, so the result of next() is not checked.
        rs.next();
        assertEquals(1, rs.getInt(1));
      }
    }
    finally
    {
      // The default connection is released even when the query or assertion fails.
      ConnectionManager.releaseDefaultConnection(con);
    }
  }
}
