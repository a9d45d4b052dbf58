/*
 * Reads a plug-in package archive whose manifest sits at WEB-INF/bb-manifest.xml, turns it into a
 * PackageDef plus a list of validation warnings, and can then install it. Parsing runs from
 * readPackageDef through a chain of read methods; each one fills the shared _package and appends
 * problems to _manifestWarnings, and only the final check in readPackageDef turns warnings into a
 * BadPackageDefException while _failOnWarn is set. install() needs a parsed _package. It checks
 * the install permission, licensing for unsigned archives, platform and content-system versions
 * and downgrades, then runs InstallAction under doPrivileged. InstallAction persists the plug-in
 * as CORRUPT, unpacks the web app, runs the component updates in PackageInstallTransaction,
 * updates schema, imports reports and only then records the final status.
 */
package blackboard.platform.plugin;

import blackboard.base.FormattedText;
import blackboard.base.InitializationException;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTIDomainHost;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.navigation.Mask;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemSubgroup;
import blackboard.data.navigation.Tab;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.db.file.ZipFileEntry;
import blackboard.db.logging.DbSchemaStringLogger;
import blackboard.db.schema.CheckValueConstraint;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.DbSchemaUpdater;
import blackboard.db.schema.DbSchemaUpdaterFactory;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.PrimaryKeyConstraint;
import blackboard.db.schema.SchemaDefinition;
import blackboard.db.schema.SchemaXmlParser;
import blackboard.db.schema.TableDefinition;
import blackboard.db.schema.UniqueConstraint;
import blackboard.db.schema.hook.B2DbInstallHookException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.mapping.EnumValueMappingHelper;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbPersister;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.NavigationItemDbPersister;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.blti.BasicLTIDomainConfigManager;
import blackboard.platform.blti.BasicLTIDomainConfigManagerFactory;
import blackboard.platform.blti.BasicLTIPlacementManager;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.dataintegration.framework.DataIntegrationHandler;
import blackboard.platform.dataintegration.framework.DataIntegrationHandlerLink;
import blackboard.platform.dataintegration.framework.DataIntegrationHandlerManager;
import blackboard.platform.dataintegration.framework.DataIntegrationHandlerManagerFactory;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionTemplate;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.extension.source.ModuleXmlParser;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.gradebook2.impl.ScoreProviderDAO;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.impl.PlugInLoggerImpl;
import blackboard.platform.reporting.service.ImportValidationException;
import blackboard.platform.reporting.service.impl.ReportDefinitionPackageImporter;
import blackboard.platform.security.BbPolicy;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.PermissionParser;
import blackboard.platform.security.PluginPermissionDef;
import blackboard.platform.security.RoleEntitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.persist.CourseRoleEntitlementDbLoader;
import blackboard.platform.security.persist.CourseRoleEntitlementDbPersister;
import blackboard.platform.security.persist.EntitlementDbLoader;
import blackboard.platform.security.persist.EntitlementDbPersister;
import blackboard.platform.security.persist.SystemRoleEntitlementDbLoader;
import blackboard.platform.security.persist.SystemRoleEntitlementDbPersister;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.service.ValidatorFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.ws.WsServiceManager;
import blackboard.platform.ws.WsServiceManagerFactory;
import blackboard.platform.ws.WsToolEntitlements;
import blackboard.platform.ws.impl.WsToolEntitlementsDAO;
import blackboard.portal.data.Channel;
import blackboard.portal.data.ExtraInfo;
import blackboard.portal.data.Layout;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.data.ModuleGroupMap;
import blackboard.portal.data.ModuleLayout;
import blackboard.portal.data.ModuleModuleGroup;
import blackboard.portal.data.ModuleType;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.persist.ChannelDbLoader;
import blackboard.portal.persist.ChannelDbPersister;
import blackboard.portal.persist.LayoutDbLoader;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.portal.persist.ModuleDbPersister;
import blackboard.portal.persist.ModuleGroupDbLoader;
import blackboard.portal.persist.ModuleLayoutDbLoader;
import blackboard.portal.persist.ModuleLayoutDbPersister;
import blackboard.portal.persist.ModuleModuleGroupDbLoader;
import blackboard.portal.persist.ModuleModuleGroupDbPersister;
import blackboard.portal.persist.ModuleTypeDbLoader;
import blackboard.portal.persist.ModuleTypeDbPersister;
import blackboard.portal.servlet.PortalConfig;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;
import blackboard.util.UrlUtil;
import blackboard.util.zip.ZipResult;
import blackboard.util.zip.ZipUtil;
import blackboard.xml.NonValidatingDOMParser;
import blackboard.xml.ValidatingDOMParser;
import blackboard.xml.XmlUtil;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.Permission;
import java.security.Permissions;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PropertyPermission;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.BooleanUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The main class which reads and installs an Blackboard (bb-manifest.xml) Learn Package
 *
 */
public class PackageInstaller
{
  /**
   * Install applies the unsigned-package rules through isUnsigned(). ReadOnly makes isUnsigned()
   * return false for every package, so parsing in that mode skips the license check, the
   * hidden-plug-in warning, the module-layout refusal, the schema prefix check and the client id
   * rejection that depend on it.
   */
  public enum InstallerMode {
    Install,
    ReadOnly
  }

  /**
   * Navigation family that the private constructor assigns to the tool, communication and
   * course_tool link types and to the empty type in _typeToNavFamilyMappings.
   */
  public static final String FAMILY_TOOLS = "tools_area";
  /**
   * Prefix for the temporary files that hold web-service descriptors copied out of the archive;
   * installWebservice appends the current time in milliseconds to make each name.
   */
  public static final String WS_TEMP_FILENAME = "wsfile";

  /**
   * Matches generated navigation handles of the form base-nav-digits and captures the base in
   * group 1. For example abc-grades-nav-3 gives base abc-grades. readNavigationLinkDefs builds
   * such handles and checkForDuplicateNavItemName uses this pattern to renumber them.
   */
  public static final Pattern NUMBERED_NAV_ITEM_SECTION_PATTERN = Pattern.compile("(.*)-nav-\\d+$");

  /**
   * Suffix of a mashup link type that selects the system navigation type with mask 1; every other
   * mashup type gets the course navigation type with mask 3.
   */
  private static final String STR_VTBE_MASHUP_SYS = "sys";
  /**
   * Substring of a mashup link type that switches its entitlement from the generic view
   * entitlement to content.trustedcontent.MODIFY.
   */
  private static final String STR_VTBE_MASHUP_PRIVILEGED = "priv";
  /**
   * Entitlement given to user_tool, the cs_ action and tool links, the user and course list
   * context menus, ItemAnalysis links and mashup links without the privileged marker.
   */
  private static final String SYSTEM_GENERIC_ENTITLEMENT = "system.generic.VIEW";
  private static final String STR_CRS_LINK_PARAMS = "course_id=@X@course.pk_string@X@";
  /**
   * Query string that formatContentHref appends to every content handler action, carrying both the
   * course and the content id tokens.
   */
  private static final String STR_CONTENT_PARAMS = "course_id=@X@course.pk_string@X@&content_id=@X@content.pk_string@X@";
  /**
   * Query string that formatGroupHref appends to group_tool URLs, carrying the course and group id
   * tokens.
   */
  private static final String STR_GRP_LINK_PARAMS = "course_id=@X@course.pk_string@X@&group_id=@X@group.pk_string@X@";
  private static final String CREATE_SECURITY_MANAGER = "createSecurityManager";
  private static final String SET_SECURITY_MANAGER = "setSecurityManager";
  /**
   * Prebuilt runtime permissions that isPermissionDisallowed passes to implies(), so an unsigned
   * plug-in cannot request any broader permission that covers creating or setting a security
   * manager.
   */
  private static final RuntimePermission CREATE_SECURITY_MANAGER_RUNTIME_PERMISSION = new RuntimePermission(CREATE_SECURITY_MANAGER);
  private static final RuntimePermission SET_SECURITY_MANAGER_RUNTIME_PERMISSION = new RuntimePermission(SET_SECURITY_MANAGER);

  /**
   * Opened by the file constructor and closed in its finally block. installWebservice and
   * checkPrefixedSchema read entries from it, and in that constructor they run inside
   * readPackageDef before the close.
   */
  private ZipFile _zip;
  /**
   * Archive path kept after _zip is closed; installWebApp unzips or caches from it, saves its
   * checksum and copies it into the shared plug-in directory, and the license error message names
   * it.
   */
  private File _zipLocation;
  /**
   * Parsed definition, created by readPackageDef or by readPlugIn with processManifest. install(),
   * installWebApp and every reader that stores components assume it is non-null.
   */
  private PackageDef _package;
  private String _handle = "UNKNOWN";   // handle for plug-in, may or may not equal getPlugIn().getHandle()
  /**
   * Not final because the PlugInManager constructor replaces the factory instance that the private
   * constructor assigns.
   */
  private PlugInManager _pinMgr;
  /**
   * Collects every problem found while parsing and later during installation; getWarnings returns
   * this same list and BadPackageDefException carries it.
   */
  private final List<ValidationWarning> _manifestWarnings = new ArrayList<ValidationWarning>();
  /**
   * All module groups, loaded once at construction; readModuleDefs resolves module-group id
   * attributes against it and silently drops ids it does not know.
   */
  private final ModuleGroupMap _moduleGroupMap;
  private final Map<String, String> _typeToNavFamilyMappings = new Hashtable<String, String>();
  /**
   * Defaults to true, so any warning rejects the manifest. The file constructor parses at once,
   * before a caller can turn this off, so it always applies there.
   */
  private boolean _failOnWarn = true;
  /**
   * Set when the manifest's webservice element lists at least one file name and those files were
   * installed during parsing.
   */
  private boolean _webservicesIncluded = false;
  /**
   * Set as soon as any schema-dir element is read, even one whose database name was not
   * recognised.
   */
  private boolean _schemaIncluded = false;
  /**
   * Comes from signature verification or from the test constructor; it drives isUnsigned,
   * permission filtering and which admin link types are accepted.
   */
  private boolean _isSigned = false;

  /**
   * Only the InstallerMode constructor changes this; every other constructor leaves it at Install.
   */
  private InstallerMode _mode = InstallerMode.Install;

  /**
   * Virtual installation of the current context, used to get persisters, loaders, the database
   * connection manager and plug-in directories.
   */
  private final VirtualInstallation _vi;
  /**
   * Checked first thing in install(), so a caller without the plugin.install runtime permission
   * fails before any license, version or database work.
   */
  private final Permission _installPerm = new RuntimePermission("plugin.install");

  // IDs of module types found in package or on server.  This is a convenience in case
  // a plugin declares a module with a module type declared in the same package
  private final HashSet<String> _modTypes = new HashSet<String>();
  /**
   * Loaders kept for readModuleDefs: module types by ext-ref, tabs by external reference and
   * default layouts per tab.
   */
  private final ModuleTypeDbLoader _modTypeLoader;
  private final LayoutDbLoader _layoutLoader;
  private final TabDAO _tabDAO;

  /**
   * Bundle for the plugin message keys used by every warning and error message built in this
   * class.
   */
  private final BbResourceBundle _bundle = BundleManagerFactory.getInstance().getBundle("plugin");

  /**
   * Creates an instance of NewPackageInstaller
   *
   * @param zipLocation the location of the zip
   * @exception BadPackageDefException if there is an error on the supplied package.
   */
  public PackageInstaller(File zipLocation) throws BadPackageDefException
  {
    // Verifies the signature before delegating, so the signed flag is already known when
    // permissions are filtered during parsing in the next constructor.
    this(zipLocation, isSigned(zipLocation));
  }

  /**
   * Determine if the jar file is signed and trusted
   * @param zipLocation
   * @return true if signature is valid. false if unable to parse zipLocation or signature is not valid
   */
  private static final boolean isSigned(File zipLocation)
  {
    // Any exception from verification, including one for an unreadable or missing file, is logged
    // at debug level and the archive counts as unsigned; construction does not fail here.
    try
    {
      JarFileSignatureValidator.Factory.getInstance().verifySingleJarFile(zipLocation);
      return true;
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logDebug("jar is not signed", e);
    }
    return false;
  }

  /**
   * Opens the archive, requires WEB-INF/bb-manifest.xml and parses it at once, so an installer
   * built this way always holds a PackageDef. A missing manifest adds a warning and throws; any
   * other failure is wrapped in BadPackageDefException with the warnings gathered so far. The
   * signed flag is used as given.
   */
  @VisibleForTesting
  PackageInstaller(File zipLocation, boolean trustMeItsSigned) throws BadPackageDefException
  {
    this();
    _zipLocation = zipLocation;
    _isSigned=trustMeItsSigned;
    try
    {
      _zip = new ZipFile(zipLocation);
      ZipEntry entry = _zip.getEntry("WEB-INF/bb-manifest.xml");
      if (null == entry)
      {
        String errMsg = _bundle.getString("plugin.warning.invalid.plugin");
        String constrMsg = _bundle.getString("manifest.error.notfound");
        _manifestWarnings.add(new ValidationWarning(errMsg, constrMsg));
        // The warning is added to the list before throwing so the exception and getWarnings report
        // the same missing-manifest entry.
        throw new BadPackageDefException(constrMsg, _manifestWarnings);
      }

      InputStream is = _zip.getInputStream(entry);
      readPackageDef(is);
    }
    catch (BadPackageDefException e)
    {
      // A BadPackageDefException from readPackageDef is passed on unchanged so its message and
      // warnings are not replaced by the generic wrapper below.
      throw e;
    }
    catch (Exception e)
    {
      throw new BadPackageDefException(e.toString(), _manifestWarnings);
    }
    finally
    {
      // The zip is closed whether parsing succeeded or not, so only code reached from
      // readPackageDef inside this try can read entries from it.
      ZipUtil.Default.silentClose(_zip);
    }
  }

  /**
   * Shared setup for every public constructor: resolves the virtual installation and plug-in
   * manager, loads all module groups and caches the loaders. Initialization or persistence
   * failures become an unchecked RuntimeException, so a caller cannot catch them as checked
   * exceptions.
   */
  private PackageInstaller()
  {
    _typeToNavFamilyMappings.put("tool", FAMILY_TOOLS);
    _typeToNavFamilyMappings.put("communication", FAMILY_TOOLS);
    _typeToNavFamilyMappings.put("course_tool", FAMILY_TOOLS);
    _typeToNavFamilyMappings.put("", FAMILY_TOOLS);

    try
    {
      _vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
      _pinMgr = PlugInManagerFactory.getInstance();

      ModuleGroupDbLoader mgDbLdr = ((ModuleGroupDbLoader)(
          BbPersistenceManager.getInstance(_vi).getLoader("ModuleGroupDbLoader")));
      _moduleGroupMap = new ModuleGroupMap(mgDbLdr.loadAll());
      _layoutLoader = LayoutDbLoader.Default.getInstance();
      _tabDAO = TabDAO.get();
      _modTypeLoader = ModuleTypeDbLoader.Default.getInstance();
    }
    catch (InitializationException | PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Creates a PackageInstaller that uses the given PlugInManager.
   *
   * @param plugInManager an instance of the PlugInManager to use
   */
  public PackageInstaller(PlugInManager plugInManager)
  {
    // No archive is read, so _package stays null until readPlugIn with processManifest or
    // readPackageDef is called on this instance.
    this();
    _pinMgr = plugInManager;
  }

  /**
   * This method creates a PackageInstaller to parse and install plug-ins
   * Default behaviour for the installer is to parse and install the plugin
   * However it can be used in read only mode for parsing of the plugin only
   *
   * @param mode an instance of the InstallerMode to use (default is used when mode is not set)
   */
  public PackageInstaller(InstallerMode mode)
  {
    // No archive is opened; with ReadOnly, isUnsigned() is false, so a later parse skips the
    // unsigned checks.
    this();
    _mode = mode;
  }

  /** @return the package definition */
  public PackageDef getPackageDef() { return _package; }

  /**
   * Same as install(false, false): a full install outside the system installer that also writes to
   * the database.
   */
  public void install() throws VersionException, PersistenceException,
      BadPackageDefException, MaxVersionException
  {
    install(false);
  }

  /**
   * With duringInstaller true, InstallAction skips dependency checks, the undeploy delay and cache
   * reinitialisation, and invalidates caches once at the end.
   */
  public void install(boolean duringInstaller)
      throws VersionException, PersistenceException, BadPackageDefException,
      MaxVersionException
  {
    install(duringInstaller, false);
  }

  public void install(boolean duringInstaller, boolean unzipOnly)
      throws VersionException, PersistenceException, BadPackageDefException,
      MaxVersionException
  {
    // The permission check comes before everything else, so nothing runs for a caller without
    // plugin.install.
    SecurityUtil.checkPermission(_installPerm);

    // Unsigned archives are accepted only on a system licensed for the enterprise platform
    // component; in ReadOnly mode isUnsigned is false and this check is skipped.
    if (isUnsigned())
    {
      LicenseManager lm = LicenseManagerFactory.getInstance();
      if (!lm.isLicensed(LicenseComponent.ENTERPRISE_PLATFORM))
      {
        String errorMsg = "Your system is basic license, and the file you want to install, %s, is not signed";
        errorMsg = String.format(errorMsg, _zipLocation.getName());
        LogServiceFactory.getInstance().getDefaultLog().logWarning(errorMsg);
        throw new BadPackageDefException(errorMsg);
      }
    }

    // Both version checks run before the installed plug-in is looked up, so an incompatible
    // package fails without touching installed state.
    checkLearnSystemVersion();

    checkContentSystemVersion();

    final PlugIn installing = _package.getPlugIn();

    // Looks up any installed plug-in with the same vendor id and handle; null means a fresh
    // install.
    PlugIn existing = _pinMgr.getPlugIn(installing.getVendorId(), installing.getHandle(), true);
    // refuse downgrades and warn when the same version is installed again
    if (null != existing)
    {
      // A positive compare means the installed version is newer, for example installed 2.1 against
      // package 2.0, and the install aborts. Equal versions only add a warning and the reinstall
      // continues; InstallAction then skips the component updates.
      if (existing.getVersion().compare(installing.getVersion()) > 0)
      {
        throw new VersionDowngradeException(_bundle
            .getString("plugin.error.plugin.version", _handle));
      }

      if (existing.getVersion().compare(installing.getVersion()) == 0)
      {
        Object[] args = {existing.getName()};
        _manifestWarnings.add(new ValidationWarning(_bundle.getString("install.same-version.success", args), ""));
      }
    }

    try
    {
      // InstallAction runs with this class's own privileges, so file and database work is not
      // limited by less privileged callers on the stack.
      AccessController.doPrivileged(new InstallAction(installing, existing, duringInstaller, unzipOnly));
    }
    catch (Exception e)
    {
      // doPrivileged wraps checked exceptions, so the cause is inspected: a BadPackageDefException
      // cause keeps its own message, anything else gets the generic register message. Either way
      // the caller sees a PersistenceException.
      if (null != e.getCause() && e.getCause() instanceof BadPackageDefException)
      {
        throw new PersistenceException(e.getCause().getMessage(), e);
      }

      throw new PersistenceException(_bundle
          .getString("plugin.error.register", installing.getUniqueHandle()), e);
    }
  }

  /**
   * Check if this learn system meets the minimum and maximum requirement to install this
   * @throws IncompatibleVersionException if learn is not qualified for the plugin
   */
  protected void checkLearnSystemVersion() throws IncompatibleVersionException
  {
    // Passes as soon as any declared range contains the running platform version. An empty list is
    // accepted; otherwise the error names the handle, all ranges and the current version.
    Version currentVersion = _pinMgr.getPlatformVersion();
    List<VersionRange> supportedVersions = _package.getSupportedVersions();

    for (VersionRange range : supportedVersions)
    {
      if (range.isInRange(currentVersion))
      {
        return;
      }
    }

    if (!supportedVersions.isEmpty())
    {
      String strVersion = currentVersion.toString();
      String msg = _bundle.getString("plugin.error.platform.version.incompatible", _handle, supportedVersions.toString(), strVersion);
      throw new IncompatibleVersionException(msg, this);
    }
  }

  /**
   * Check the version of Content System required by this plugin.
   * @throws VersionException if the version of the Content System is missing or incompatible.
   */
  private void checkContentSystemVersion() throws VersionException
  {
    // Nothing is checked when the manifest names no content-system version. If the content system
    // is present it must be at least the required version. If it is absent, a WARN action adds a
    // warning and any other action, including DEFAULT and the null left by an unknown ifMissing
    // value, fails.
    Version requiredVersion = _package.getRequiredContentSystemVersion();
    if (null != requiredVersion)
    {
      Version contentSystemVersion = _pinMgr.getContentSystemVersion();
      if (null != contentSystemVersion)
      {
        if (contentSystemVersion.compare(requiredVersion) < 0)
        {
          String required = requiredVersion.toString();
          String current = contentSystemVersion.toString();
          String msg = _bundle.getString("plugin.error.contentsystem.badversion",
              _handle, required, current);
          throw new VersionException(msg);
        }
      }
      else
      {
        if (_package.getContentSystemMissingAction() == PackageDef.MissingRequirementAction.WARN)
        {
          String errMsg = _bundle.getString("plugin.warning.contentsystem.missing.error", _handle);
          String constraint = _bundle.getString("plugin.warning.contentsystem.missing.constraint");
          _manifestWarnings.add(new ValidationWarning(errMsg, constraint));
        }
        else
        {
          throw new VersionException(_bundle.getString("plugin.error.contentsystem.missing",
              _handle));
        }
      }
    }
  }

  public boolean getFailOnWarn()
  {
    return _failOnWarn;
  }

  /**
   * Sets whether install() or readPackageDef() will stop when
   * manifest warnings occur during installation.
   *
   * @param failOnWarn value of the flag
   */
  public void setFailOnWarn(boolean failOnWarn)
  {
    // Only affects later readPackageDef calls; the file constructor has already parsed by the time
    // a caller can set this.
    _failOnWarn = failOnWarn;
  }

  /**
   * Returns the <plugin> element, as read from a plug-in manifest file.
   *
   * @param is an <code>InputStream</code> for the manifest file
   * @return an Element representing the <plugin> node.
   * @throws Exception if there is an error reading the manifest
   */
  private static Element getPluginNode(InputStream is, boolean validate) throws Exception
  {
    // The stream is wrapped once and handed to whichever parser is chosen below.
    final InputSource inputSource = new InputSource(is);

    final NonValidatingDOMParser parser;
    // Validation uses config/internal/bb-manifest-plugin.xsd under the configured platform
    // directory, bound to the plug-in manifest namespace.
    if(validate)
    {
      File bbDir = ConfigurationServiceFactory.getInstance().getBlackboardDir();
      File xsdFile = new File(bbDir, "config/internal/bb-manifest-plugin.xsd");

      ValidatingDOMParser validatingParser = ValidatingDOMParser.getInstance();
      validatingParser.setSchemaLocation("http://www.blackboard.com/bb-manifest-plugin " + xsdFile.toURI().toString());
      parser = validatingParser;
    }
    else
    {
      parser = NonValidatingDOMParser.getInstance();
    }

    // Parsing runs under doPrivileged, so reading the schema file and the stream does not depend
    // on the caller's permissions.
    Document doc = AccessController.doPrivileged(new PrivilegedExceptionAction<Document>() {
      @Override
      public Document run() throws Exception
      {
        return parser.parse(inputSource);
      }
    });
    Element rootElem = doc.getDocumentElement();

    // Parser problems are only logged, never thrown, so schema violations never stop parsing by
    // themselves. The expected missing-declaration message for a plain manifest root goes to
    // debug; every other problem is logged as a warning with the vendor-handle prefix.
    List<String> problems = parser.getProblems();
    if(!problems.isEmpty())
    {
      String msg = getErrorMessage(doc);

      for (String problem : problems)
      {
        if(isNoNamespaceDefinedWarning(rootElem, problem))
        {
          LogServiceFactory.getInstance().logDebug(msg + ": " + problem);
        }
        else
        {
          LogServiceFactory.getInstance().logWarning(msg, new SAXException(problem));
        }
      }
    }

    // Every later read works beneath this element, so vendor, handle and each manifest section are
    // looked up under plugin.
    return XmlUtil.getFirstNamedElement(rootElem, "plugin");
  }

  /**
   * Determines the error message to use.
   * The message includes the vendor id and the plugin handle.
   *
   * @param doc The document.
   * @return The error message.
   */
  private static String getErrorMessage(Document doc)
  {
    // Builds a prefix such as: Validation error in bb-manifest.xml for "abc-grades". The vendor
    // and handle are searched directly under the root element; a missing one shows as ?, and
    // without a root only the first phrase remains.
    StringBuilder result = new StringBuilder("Validation error in bb-manifest.xml");

    Element rootElem = doc.getDocumentElement();
    if (null != rootElem)
    {
      result.append(" for \"");

      Element vendElem = XmlUtil.getFirstNamedElement(rootElem, "vendor");
      if (null != vendElem)
      {
        String vendorId = XmlUtil.getValueElementValue(vendElem, "id");
        result.append(null == vendorId ? "?" : vendorId);
      }

      result.append("-");

      String pinHandle = XmlUtil.getValueElementValue(rootElem, "handle");
      result.append(null == pinHandle ? "?" : pinHandle);
      result.append("\"");
    }

    return result.toString();
  }

  /**
   * Determines whether the validation warning is about the manifest element having no namespace, but the manifest
   * using the bb-manifest-plugin schema namespace.
   *
   * @param rootElem The root element.
   * @param problem The problem.
   * @return <code>true</code> if the problem is the no namespace defined warning, <code>false</code> otherwise.
   */
  private static boolean isNoNamespaceDefinedWarning(Element rootElem, String problem)
  {
    // The beginning of a validation message about a <manifest> element when no namespace is used.
    final String message = "Cannot find the declaration of element 'manifest'";

    // True only when the parser reported that the manifest element has no declaration and the root
    // is in fact named manifest; a null problem or any other message gives false.
    if(null != problem && problem.contains(message))
    {
      return null != rootElem && "manifest".equals(rootElem.getNodeName());
    }

    return false;
  }

  /**
   * Read and creates a PlugIn instance from the specified InputStream
   *
   * @param signed is the plug-in signed?
   * @param is an InputStream containing the plug-in manifest
   * @param validate validate the manifest against the schema
   */
  public static PlugIn readPlugIn(boolean signed, InputStream is, boolean validate) throws Exception
  {
    // Always reads permissions from the manifest, filtered by the given signed flag. Nothing is
    // persisted and no PackageDef is created.
    Element pinElem = getPluginNode(is, validate);
    return readPlugIn(pinElem, true, signed);
  }

  /**
   * Returns the unique handle for the plugin contained in the InputSteam.
   * @param is input stream for the plugin
   * @return the unique plugin handle
   * @throws Exception
   */
  public static String getUniqueHandle(InputStream is) throws Exception
  {
    // Parses without schema validation, so a manifest that fails validation still yields its
    // unique handle built from the vendor id and the plug-in handle.
    Element pinElem = getPluginNode(is, false);
    Element vendElem = XmlUtil.getFirstNamedElement(pinElem, "vendor");
    String vendorId = XmlUtil.getValueElementValue(vendElem, "id");
    String pinHandle = XmlUtil.getValueElementValue(pinElem, "handle");
    return PlugIn.getUniqueHandle(vendorId, pinHandle);
  }

  /**
   * Read and creates a PlugIn instance from the specified InputStream
   *
   * @param signed is the plug-in signed?
   * @param is an InputStream containing the plug-in manifest
   * @param readPermissions should we read permissions?
   * @param validate validate the manifest against the schema
   */
  public static PlugIn readPlugIn(boolean signed, InputStream is, boolean validate, boolean readPermissions)
      throws Exception
  {
    // With readPermissions false the plug-in gets the default policy permissions instead of those
    // declared in the manifest.
    Element pinElem = getPluginNode(is, validate);
    return readPlugIn(pinElem, readPermissions, signed);
  }

  /**
   * Read and creates a PlugIn instance from the specified InputStream
   */
  public PlugIn readPlugIn(InputStream is, boolean validate, boolean readPermissions,
      boolean processManifest) throws Exception
  {
    // Uses this installer's signed flag. With processManifest it also stores the manager's
    // processed manifest and creates a fresh PackageDef so parseWebServices has somewhere to
    // record web-service requirements; the other manifest sections are not read here, unlike
    // readPackageDef.
    Element pinElem = getPluginNode(is, validate);
    PlugIn plugIn = readPlugIn(pinElem, readPermissions, _isSigned);

    if (processManifest)
    {
      plugIn.setSigned(_isSigned);
      plugIn.setManifest(_pinMgr.processPlugInManifest(plugIn, pinElem, null));
      _package = new PackageDef();
      parseWebServices(pinElem, plugIn);
    }

    return plugIn;
  }

  private static PlugIn readPlugIn(Element pinElem, boolean readPermissions, boolean signed)
      throws VersionException
  {
    // Values come from direct children of the plugin and vendor elements. Display texts are
    // URL-decoded further down, while the vendor id and handle are kept as read and also form the
    // vendor-handle label for version parsing.
    String pinName = XmlUtil.getValueElementValue(pinElem, "name");
    String pinHandle = XmlUtil.getValueElementValue(pinElem, "handle");
    String pinDesc = XmlUtil.getValueElementValue(pinElem, "description");
    String pinDefLocale = XmlUtil.getValueElementValue(pinElem, "default-locale");
    String pinDeployType = XmlUtil.getValueElementValue(pinElem, "webapp-type");
    String pinVersionStr = XmlUtil.getValueElementValue(pinElem, "version");
    Element vendElem = XmlUtil.getFirstNamedElement(pinElem, "vendor");
    String vendorId = XmlUtil.getValueElementValue(vendElem, "id");
    String vendorName = XmlUtil.getValueElementValue(vendElem, "name");
    String vendorUrl = XmlUtil.getValueElementValue(vendElem, "url");
    String vendorDesc = XmlUtil.getValueElementValue(vendElem, "description");

    // A bad version string fails here with VersionException, before any permission or component
    // work is done.
    Version pinVersion = Version.parse(String.format("%s-%s", vendorId, pinHandle), pinVersionStr);

    String hiddenStr = XmlUtil.getValueElementValue(pinElem, "hidden");

    // parseBoolean treats a missing value or anything but true in any case as false, so plug-ins
    // are visible unless hidden says true.
    boolean isHidden = Boolean.parseBoolean(hiddenStr);

    Element httpActionsElem = XmlUtil.getFirstNamedElement(pinElem, "http-actions");
    String httpActionConfig;
    String httpActionRemove;

    // Both HTTP actions stay null when the http-actions element is absent.
    if (null != httpActionsElem)
    {
      httpActionConfig = XmlUtil.getValueElementValue(httpActionsElem, "config");
      httpActionRemove = XmlUtil.getValueElementValue(httpActionsElem, "remove");
    }
    else
    {
      httpActionConfig = null;
      httpActionRemove = null;
    }

    Element pluginPermissions = XmlUtil.getFirstNamedElement(pinElem, "permissions");
    List<PluginPermissionDef> disallowedPermDefs = new ArrayList<PluginPermissionDef>();
    List<PluginPermissionDef> futureDisallowedPermDefs = new ArrayList<PluginPermissionDef>();
    List<PluginPermissionDef> includedPermDefs = new ArrayList<PluginPermissionDef>();
    List<PluginPermissionDef> futureModifiedPermDefs = new ArrayList<PluginPermissionDef>();
    Permissions perms;
    String permissionXml;
    // Each declared permission lands in one bucket: disallowed and dropped; flagged for future
    // removal but still granted; or allowed, where an unsigned property grant that implies write
    // also records a read-only replacement in the future-modified list. Only granted entries go
    // into the Permissions set and the stored XML.
    if (readPermissions && null != pluginPermissions)
    {
      List<PluginPermissionDef> permDefs = PermissionParser.parsePermissions(pluginPermissions, PlugIn
          .getUniqueHandle(vendorId, pinHandle));
      String pluginName = PlugIn.getUniqueHandle(vendorId, pinHandle);

      for (PluginPermissionDef permDef : permDefs)
      {
        if (isPermissionDisallowed(permDef, pluginName, signed))
        {
          disallowedPermDefs.add(permDef);
        }
        else
        {
          if (isPermissionGoingToBeDisallowed(permDef, pluginName, signed))
          {
            futureDisallowedPermDefs.add(permDef);
            includedPermDefs.add(permDef);
          }
          else
          {
            PluginPermissionDef futureModifiedPermDef = validatePropertyPermDef(permDef, pluginName,
                signed);
            if (futureModifiedPermDef != null)
            {
              futureModifiedPermDefs.add(futureModifiedPermDef);
            }
            includedPermDefs.add(permDef);
          }
        }
      }

      // The granted set and the stored XML are built from the same list, so disallowed entries
      // appear in neither.
      perms = PermissionParser.toPermissions(includedPermDefs, false, null);
      permissionXml = PermissionParser.serializePermissions(includedPermDefs);
    }
    else
    {
      // Without a permissions element, or when reading is off, the default policy permissions are
      // granted and serialized instead, and all three tracking lists stay empty.
      perms = BbPolicy.getDefaultPermissions();
      permissionXml = PermissionParser.serializePermissions(perms);
    }

    PlugIn plugin = new PlugIn();
    plugin.setName(URLUTF8Encoder.decode(pinName));
    plugin.setDescription(URLUTF8Encoder.decode(pinDesc));
    plugin.setDefaultLocale(URLUTF8Encoder.decode(pinDefLocale));
    plugin.setVendorName(URLUTF8Encoder.decode(vendorName));
    plugin.setVendorId(vendorId);
    plugin.setVendorURL(URLUTF8Encoder.decode(vendorUrl));
    plugin.setVendorDescription(URLUTF8Encoder.decode(vendorDesc));

    plugin.setVersion(pinVersion);
    plugin.setHandle(pinHandle);
    plugin.setHttpActionConfig(httpActionConfig);
    plugin.setHttpActionRemove(httpActionRemove);

    // before installing, do not make new plugins available
    plugin.isAvailable(false);
    plugin.setHidden(isHidden);
    plugin.setDisallowedPluginPermissionDefs(disallowedPermDefs);
    plugin.setFutureDisallowedPluginPermissionDefs(futureDisallowedPermDefs);
    plugin.setFutureModifiedPermissionDefs(futureModifiedPermDefs);
    plugin.setPermissionXml(permissionXml);
    plugin.setPermissions(perms);

    PlugIn.DeployType webappType;
    // Deploy type matching ignores case; anything other than net or javaext, including a missing
    // value, means a plain Java web app.
    if ("net".equalsIgnoreCase(pinDeployType))
    {
      webappType = PlugIn.DeployType.NET_WEBAPP;
    }
    else if ("javaext".equalsIgnoreCase(pinDeployType))
    {
      webappType = PlugIn.DeployType.JAVA_EXT_WEBAPP;
    }
    else
    {
      webappType = PlugIn.DeployType.JAVA_WEBAPP;
    }

    plugin.setDeployType(webappType);
    return plugin;
  }

  /**
   * The createSecurityManager and setSecurityManager runtime permissions and AllPermission are disallowed;
   * for unsigned plug-ins, so is any permission implying either runtime permission.
   *
   * @param permDef The permission def.
   * @param pinName The plugin unique handle.
   * @param signed True if the plugin is signed.
   * @return boolean True if the permission is disallowed.
   */
  private static boolean isPermissionDisallowed(PluginPermissionDef permDef, String pinName,
      boolean signed)
  {
    // AllPermission and the two security-manager runtime permissions are refused for every
    // plug-in. For unsigned plug-ins, any permission whose implies() covers either of them is
    // refused too, for example a RuntimePermission named *. Each refusal is logged as an error; a
    // definition without a Permission passes.
    Permission perm = permDef.getPermission();
    if (perm != null)
    {
      String name = perm.getName();
      if ((perm instanceof RuntimePermission
          && (CREATE_SECURITY_MANAGER.equals(name) || SET_SECURITY_MANAGER
              .equals(name)))
          || perm instanceof AllPermission
          || (!signed && (perm.implies(CREATE_SECURITY_MANAGER_RUNTIME_PERMISSION) || perm
              .implies(SET_SECURITY_MANAGER_RUNTIME_PERMISSION))))
      {
        LogServiceFactory.getInstance().logError(PlugIn.getPluginPermissionError(pinName, perm.toString()));
        return true;
      }
    }

    return false;
  }

  private static boolean isPermissionGoingToBeDisallowed(PluginPermissionDef permDef, String pinName,
      boolean signed)
  {
    // Only unsigned plug-ins are affected: a file permission on all files or on the whole root
    // tree, or a property permission whose actions are exactly write in any case, is still granted
    // but flagged for future removal and logged as an error.
    Permission perm = permDef.getPermission();
    if (perm != null
        && !signed
        && (isAllFilesPermission(permDef)
          || (perm instanceof PropertyPermission && "write".equalsIgnoreCase(permDef
            .getActions()))))
    {
      LogServiceFactory.getInstance().logError(PlugIn.getPluginPermissionWarning(pinName, perm.toString()));
      return true;
    }

    return false;
  }

  private static boolean isAllFilesPermission(PluginPermissionDef permDef)
  {
    // The name is upper-cased, so the all-files token matches in any case; /- is the recursive
    // path for every file under the root directory.
    if (permDef.getPermission() instanceof FilePermission)
    {
      String name = permDef.getName().toUpperCase();
      return "<<ALL FILES>>".equals(name) || "/-".equals(name);
    }
    return false;
  }

  private static PluginPermissionDef validatePropertyPermDef(PluginPermissionDef permDef,
      String pinName, boolean signed)
  {
    // Only reached for permissions not already refused or flagged. For an unsigned plug-in, a
    // property permission that implies write on its own name, for example actions read,write,
    // yields a read-only replacement and a warning log; the original is still granted by the
    // caller. Returns null in every other case.
    Permission perm = permDef.getPermission();
    PluginPermissionDef tempPermDef = null;

    if (perm != null
        && !signed
        && perm instanceof PropertyPermission
        && perm.implies(new PropertyPermission(permDef.getName(), "write")))
    {
      tempPermDef = new PluginPermissionDef(new PropertyPermission(permDef.getName(),
          "read"));
      LogServiceFactory.getInstance().logWarning(PlugIn.getModifiedPermissionWarning(pinName, perm.toString()));
    }

    return tempPermDef;
  }

  private static boolean addSupportedVersion(Element bbversion, PackageDef pkg) throws VersionException
  {
    // Get string that might define the possibility of a range
    String min = bbversion.getAttribute("min");
    String minVersionStr;
    // The min attribute takes precedence; without it the element's text is the lower bound.
    if (StringUtil.notEmpty(min))
    {
      minVersionStr = min;
    }
    else
    {
      minVersionStr = XmlUtil.getValueElementValue(bbversion);
    }

    // Set the minimum bound
    Version minimumBbVersion = Version.getSemanticMin(minVersionStr);

    // Get the maximum bound
    String max = bbversion.getAttribute("max");

    Version maximumBbVersion;
    // If max attribute is supported, (re)set the max bound based on this ONLY if it is set
    if (StringUtil.notEmpty(max))
    {
      // A max attribute sets an upper bound; without one the range is open-ended.
      maximumBbVersion = Version.parse(max);
    }
    // Else, no maximum bound set
    else
    {
      maximumBbVersion = null;
    }

    // Add the bounds to the package
    pkg.addSupportedVersion(new VersionRange(minimumBbVersion, maximumBbVersion));
    return minimumBbVersion.compare(new Version(9, 0, 0, 0)) == -1;
  }

  public Version readMaximumDesiredPlatformVersionFromPackageDef(InputStream is) throws BadPackageDefException
  {
    try
    {
      // Validates the manifest and reads only the requires element into a throwaway PackageDef,
      // leaving _package untouched; any failure becomes BadPackageDefException.
      Element pinElem = getPluginNode(is, true);
      Element requiresElem = XmlUtil.getFirstNamedElement(pinElem, "requires");
      PackageDef packageDef = new PackageDef();
      readLearnVersions(requiresElem, packageDef);
      return packageDef.getMaximumDesiredPlatformVersion();
    }
    catch(Exception e)
    {
      throw new BadPackageDefException(e.getMessage(), e);
    }
  }

  public void readPackageDef(InputStream is) throws BadPackageDefException
  {
    try
    {
      // Order matters: the plug-in is read first so its unique handle names later messages, and
      // _package is created before the version, content-system and client-id readers store into
      // it.
      Element pinElem = getPluginNode(is, true);
      PlugIn plugIn = readPlugIn(pinElem, true, _isSigned);
      _handle = plugIn.getUniqueHandle();
      plugIn.setSigned(_isSigned);
      // The processed manifest must be set before parseWebServices, which writes the web-service
      // requirements into it.
      plugIn.setManifest(_pinMgr.processPlugInManifest(plugIn, pinElem, null));

      Element requiresElem = XmlUtil.getFirstNamedElement(pinElem, "requires");

      _package = new PackageDef();

      boolean supportsEarlierThan9 = readLearnVersions(requiresElem, _package);
      readCSVersion(requiresElem);
      // readClientIds throws at once for an unapproved client, whatever _failOnWarn says.
      readClientIds(requiresElem);

      Element wsElem = XmlUtil.getFirstNamedElement(pinElem, "webservice");
      // Files listed in the webservice element are installed here, during parsing, by copying them
      // out of the archive; _webservicesIncluded records that this happened.
      if (null != wsElem)
      {
        String[] wsFilename = XmlUtil.getValueElementValues(wsElem, "filename");
        if (null != wsFilename && wsFilename.length > 0)
        {
          installWebservice(wsFilename);
          _webservicesIncluded = true;
        }
      }

      parseWebServices(pinElem, plugIn);
      if (supportsEarlierThan9)
      {
        // plug-ins supporting versions before 9.0 always use the legacy (tabs) UI
        plugIn.setLegacyUi(true);
      }
      else
      {
        // other plug-ins specify whether the legacy UI is used
        String legacyUiStr = XmlUtil.getValueElementValue(pinElem, "legacy-ui");
        plugIn.setLegacyUi(Boolean.parseBoolean(legacyUiStr));
      }

      // The plug-in's own validation warnings join the list so the final _failOnWarn check sees
      // them too.
      plugIn.validate();
      _manifestWarnings.addAll(plugIn.getValidationWarnings());
      // Set before the component readers run; checkPrefixedSchema and the extension check read the
      // plug-in back from _package.
      _package.setPlugIn(plugIn);

      // Read entitlement definitions
      Element entitlementsElement = XmlUtil.getFirstNamedElement(pinElem, "entitlements");
      readEntitlementDefs(entitlementsElement);

      // Read content handler definitions:
      Element handlersElement = XmlUtil.getFirstNamedElement(pinElem, "content-handlers");
      readContentHandlerDefs(handlersElement, plugIn);

      // Read score providers
      Element scoreProvidersElement = XmlUtil.getFirstNamedElement(pinElem, "score-providers");
      readScoreProviderDefs(scoreProvidersElement, plugIn);

      Element LTIToolProviderElement = XmlUtil.getFirstNamedElement(pinElem, "lti-tool-providers");
      readToolProviderDefs(LTIToolProviderElement);

      // Read application definitions
      Element appElement = XmlUtil.getFirstNamedElement(pinElem, "application-defs");
      readApplicationDefs(appElement, plugIn);

      // A top-level links element gets an implicit navigation application named after the plug-in,
      // with application id vendor-handle, so these links have an owner just like links under
      // application-defs.
      Element linksElement = XmlUtil.getFirstNamedElement(pinElem, "links", false);
      if (null != linksElement)
      {
        NavigationApplication app = new NavigationApplication();
        app.setName(plugIn.getName());
        app.setLabel(plugIn.getName());
        app.setApplication(plugIn.getVendorId() + "-" + plugIn.getHandle());

        _package.addApplication(app);
        readNavigationLinkDefs(linksElement, plugIn, app);
      }

      // Read module definitions
      Element moduleDefs = XmlUtil.getFirstNamedElement(pinElem, "module-defs");
      // Module types are read before modules so readModuleDefs can accept modules whose type is
      // declared in this same package.
      readModuleTypeDefs(moduleDefs, plugIn);
      readModuleDefs(moduleDefs, plugIn);
      readChannelDefs(moduleDefs);

      Element reports = XmlUtil.getFirstNamedElement(pinElem, "reports");
      readReports(reports);

      Element schemaDirs = XmlUtil.getFirstNamedElement(pinElem, "schema-dirs");
      readSchemaDirs(schemaDirs);

      Element extDefs = XmlUtil.getFirstNamedElement(pinElem, "extension-defs");
      readExtensionDefs(extDefs);
      // Extensions are kept but warned about when the deploy type is not the Java extension web
      // app; with _failOnWarn the warning still rejects the manifest.
      if (!_package.getExtensionDefinitions().isEmpty() &&
          _package.getPlugIn().getDeployType() != PlugIn.DeployType.JAVA_EXT_WEBAPP)
      {
        String msg = _bundle.getString("plugin.warning.extension");
        String constraint = _bundle.getString("plugin.warning.extension.constraint");
        _manifestWarnings.add(new ValidationWarning(msg, constraint));
      }

      Element dataIntegrationHandlers = XmlUtil.getFirstNamedElement(pinElem, "data-integration-handlers");
      readDataIntegrationHandlers(dataIntegrationHandlers, plugIn);

      PlugInManager pluginMgr = PlugInManagerFactory.getInstance();
      // An already registered content handler handle is a warning only for a plug-in that is not
      // yet installed; an upgrade re-registers its own handles. A handler naming an application
      // must match one declared in this package.
      for (ContentHandler prospectiveHandler : _package.getContentHandlers())
      {
        String handle = prospectiveHandler.getHandle();
        ContentHandler existingHandler = pluginMgr.getContentHandler(handle);
        if (null != existingHandler)
        {
          PlugIn check = _pinMgr.getPlugIn(plugIn.getVendorId(), plugIn.getHandle(), true);
          if (null == check)
          {
            String errMsg = _bundle.getString("plugin.warning.invalid.plugin");
            String constraint = _bundle.getString("plugin.ch.handle.taken", handle);
            _manifestWarnings.add(new ValidationWarning(errMsg, constraint));
          }
        }

        String application = prospectiveHandler.getApplication();
        if(StringUtil.notEmpty(application))
        {
          validateApplicationReference(application);
        }
      }

      // Hidden plug-ins must be signed; in ReadOnly mode this never fires.
      if (plugIn.isHidden() && isUnsigned())
      {
        String errMsg = _bundle.getString("plugin.warning.hidden.unsigned");
        _manifestWarnings.add(new ValidationWarning(errMsg));
      }

      // The readers above only collect warnings; this is where they become fatal, and only while
      // _failOnWarn is true.
      if (!_manifestWarnings.isEmpty() && _failOnWarn)
      {
        throw new BadPackageDefException(_bundle.getString("install.bad.manifest", _handle),
            _manifestWarnings);
      }
    }
    catch (BadPackageDefException bpde)
    {
      // if this is already a BadPackageDefException, let it fall through
      throw bpde;
    }
    catch (Exception e)
    {
      // Any other failure, such as a VersionException from a bad version string or a number format
      // error in a manifest attribute, is wrapped with its message.
      throw new BadPackageDefException(e.getMessage(), e);
    }
  }

  /**
   * Reads the versions of Learn supported by this plugin.
   *
   * @param requiresElem The requires element in the bb-manifest.xml.
   * @param pkg The package.
   * @return <code>true</code> if the plugin supports a version less than 9.0, <code>false</code> otherwise.
   */
  public static boolean readLearnVersions(Element requiresElem, PackageDef pkg) throws VersionException
  {
    boolean supportsEarlierThan9 = false;
    // With a bbversions wrapper every bbversion beneath it adds its own range and the result is
    // true if any range starts before 9.0; without the wrapper a single bbversion element is read.
    Element bbVersionsElem = XmlUtil.getFirstNamedElement(requiresElem, "bbversions");
    if (null == bbVersionsElem)
    {
      // Read a single bbversion supported.
      Element bbVersionElem = XmlUtil.getFirstNamedElement(requiresElem, "bbversion");
      supportsEarlierThan9 = addSupportedVersion(bbVersionElem, pkg);
    }
    else
    {
      // Read all the bbversion elements to get the versions supported.
      NodeList bbversionElements = bbVersionsElem.getElementsByTagName("bbversion");
      for (int i = 0; i < bbversionElements.getLength(); i++)
      {
        Element bbversion = (Element) bbversionElements.item(i);
        supportsEarlierThan9 |= addSupportedVersion(bbversion, pkg);
      }
    }

    return supportsEarlierThan9;
  }

  private void validateApplicationReference(String application)
  {
    // Matches on the vendor-prefixed application id built by readApplicationDefs, so a handler's
    // application value must include the prefix, for example abc-grades for handle grades. No
    // match adds a warning.
    List<NavigationApplication> applications = _package.getApplications();
    if(null != applications)
    {
      for (NavigationApplication app : applications)
      {
        if(application.equals(app.getApplication()))
        {
          return;
        }
      }
    }

    String errMsg = _bundle.getString("plugin.warning.content.handler.referencing.bad.application", application);
    _manifestWarnings.add(new ValidationWarning(errMsg));
  }

  private void installWebservice(String[] wsFilename) throws FileSystemException
  {
    WsServiceManager wsManager = WsServiceManagerFactory.getInstance();
    FileSystemService fss = FileSystemServiceFactory.getInstance();

    // All files share one unique temp directory, which is removed only after every file was
    // installed.
    File tempDir = fss.getUniqueLocalTempDirectory();

    // We need to copy the file out of the zip and into a temp loc because the servicemanager API wants a file
    for (String filename : wsFilename)
    {
      // Each copy is named from the prefix plus the current millisecond time and deleted in the
      // finally block once the manager has taken it; an IOException ends the loop as
      // FileSystemException.
      String tempFilename = WS_TEMP_FILENAME + Calendar.getInstance().getTimeInMillis();
      File tempFile = new File(tempDir, tempFilename);
      FileOutputStream fos = null;
      try
      {
        fos = new FileOutputStream(tempFile);
        ZipEntry wsEntry = _zip.getEntry(filename);
        InputStream fis = _zip.getInputStream(wsEntry);
        IOUtil.writeInputStreamToOutputStream(fis, fos);
        // The stream is closed before installation so the manager reads a complete file; the later
        // silent close is then harmless.
        fos.close();
        wsManager.installWebserviceFile(tempFile, filename);
      }
      catch (IOException ioe)
      {
        throw new FileSystemException(ioe);
      }
      finally
      {
        IOUtil.silentClose(fos);
        FileUtilEx.deleteFile(tempFile);
      }
    }

    FileUtil.delete(tempDir);
  }

  private void readCSVersion(Element requiresElem) throws VersionException
  {
    // An empty csversion text sets no required version, yet the ifMissing action is still
    // recorded. Only the exact values fail and warn are recognised; an unknown value adds a
    // warning and stores null, which checkContentSystemVersion treats like fail.
    Element csVersionElement = XmlUtil.getFirstNamedElement(requiresElem, "csversion");
    if (null != csVersionElement)
    {
      String csVersionStr = XmlUtil.getValueElementValue(csVersionElement);
      if(StringUtil.notEmpty(csVersionStr))
      {
        Version csVersion = Version.parse(csVersionStr);
        _package.setRequiredContentSystemVersion(csVersion);
      }

      String ifMissingStr = csVersionElement.getAttribute("ifMissing");
      PackageDef.MissingRequirementAction csMissingAction;
      if (StringUtil.isEmpty(ifMissingStr))
      {
        csMissingAction = PackageDef.MissingRequirementAction.DEFAULT;
      }
      else
      {
        if (ifMissingStr.equals("fail"))
        {
          csMissingAction = PackageDef.MissingRequirementAction.FAIL;
        }
        else
        {
          if (ifMissingStr.equals("warn"))
          {
            csMissingAction = PackageDef.MissingRequirementAction.WARN;
          }
          else
          {
            csMissingAction = null;
            String errMsg = _bundle.getString("plugin.warning.ifMissing.error", ifMissingStr);
            String constraint = _bundle.getString("plugin.warning.ifMissing.constraint");
            _manifestWarnings.add(new ValidationWarning(errMsg, constraint));
          }
        }
      }

      _package.setContentSystemMissingAction(csMissingAction);
    }
  }

  public void readClientIds(Element requiresElem) throws BadPackageDefException
  {
    Element clientIdsElement = XmlUtil.getFirstNamedElement(requiresElem, "bbclient");

    if (null != clientIdsElement)
    {
      // The approved list is plain text searched with contains() for the hash of this system's
      // client id. Unsigned packages are always rejected, and a rejection throws
      // BadPackageClientIdException immediately with every warning gathered so far.
      String clientIdHash = SecurityUtil.calculateHash(LicenseManagerFactory.getInstance()
          .getClientId());
      String approvedClientIds = XmlUtil.getValueElementValue(clientIdsElement);

      if (isUnsigned() || !approvedClientIds.contains(clientIdHash))
      {
        String msg = _bundle.getString("manifest.error.invalid.client.id", _handle);
        _manifestWarnings.add(new ValidationWarning(msg));
        throw new BadPackageClientIdException(_manifestWarnings);
      }
    }
  }

  private void parseWebServices(Element pinElem, PlugIn plugIn)
  {
    // Copies the web services and tool and ticket entitlements parsed into _package onto the
    // plug-in manifest, which must already be set.
    _package.parseRequiredWebservices(pinElem);
    plugIn.getManifest().setRequiredWebservices(_package.getRequiredWebservices());
    plugIn.getManifest().setRequiredToolEntitlements(_package.getRequiredToolEntitlements());
    plugIn.getManifest().setRequiredTicketEntitlements(_package.getRequiredTicketEntitlements());
  }

  private void readEntitlementDefs(Element elem)
  {
    if (null == elem)
    {
      return;
    }
    // Each entitlement needs a uid ending in .VIEW, .CREATE, .MODIFY, .DELETE or .EXECUTE, a
    // label, a known type and a template. Any miss adds all of that entitlement's warnings and
    // drops just that entitlement; the others are still read.
    NodeList entitlementElements = elem.getElementsByTagName("entitlement");
    for (int i = 0; i < entitlementElements.getLength(); i++)
    {
      Element element = (Element) entitlementElements.item(i);
      String uid = element.getAttribute("uid");
      String label = element.getAttribute("label");
      String strType = element.getAttribute("type");
      String template = element.getAttribute("template");
      Entitlement.Type eType = null;
      if (StringUtil.notEmpty(strType))
      {
        try
        {
          eType = Enum.valueOf(Entitlement.Type.class, strType);
        }
        catch (IllegalArgumentException iae)
        {
          // Do nothing here, warning will be added at validation
        }
      }

      Entitlement entitlement = new Entitlement(uid);
      entitlement.setLabel(label);
      entitlement.setType(eType);

      List<ValidationWarning> warnings = new ArrayList<ValidationWarning>();
      if (StringUtil.isEmpty(uid))
      {
        warnings.add(new ValidationWarning(_bundle.getString("entitlement.warning.uid")));
      }
      else
      {
        if (!uid.endsWith(".VIEW") && !uid.endsWith(".CREATE")
            && !uid.endsWith(".MODIFY") && !uid.endsWith(".DELETE")
            && !uid.endsWith(".EXECUTE"))
        {
          warnings.add(new ValidationWarning(_bundle.getString("entitlement.warning.uid.suffix",
              uid)));
        }
      }

      if (StringUtil.isEmpty(label))
      {
        warnings.add(new ValidationWarning(_bundle.getString("entitlement.warning.label", uid)));
      }
      if (null == eType)
      {
        warnings.add(new ValidationWarning(_bundle.getString("entitlement.warning.type", uid)));
      }
      if (StringUtil.isEmpty(template))
      {
        warnings.add(new ValidationWarning(_bundle.getString("entitlement.warning.template", uid)));
      }

      if (warnings.isEmpty())
      {
        _package.addEntitlement(entitlement);
        // The template uid is kept per entitlement so updateEntitlements can copy the template's
        // role mappings onto the new uid.
        _package.addEntitlementTemplate(uid, template);
      }
      else
      {
        _manifestWarnings.addAll(warnings);
      }
    }
  }

  private void readModuleTypeDefs(Element elem, PlugIn plugIn)
  {
    if (null == elem)
    {
      return;
    }
    // Only types that pass validate() are added, and their ext-ref goes into _modTypes so modules
    // in the same manifest can use them before the type exists in the database.
    NodeList typeElements = elem.getElementsByTagName("module-type");
    for (int i = 0; i < typeElements.getLength(); i++)
    {
      Element element = (Element) typeElements.item(i);

      ModuleType type = new ModuleType();

      String title = element.getAttribute("title");
      String extRef = element.getAttribute("ext-ref");
      String jspDir;
      // java plug-ins have classic 'jsp-dir' whereas native plug-ins use the new 'web-dir'
      if (plugIn.getDeployType().getIsJavaBased())
      {
        jspDir = XmlUtil.getElementValue(element, "jsp-dir");
      }
      else
      {
        jspDir = XmlUtil.getElementValue(element, "web-dir");
      }

      Element jspElem;
      // java plug-ins have classic 'jsp' whereas native plug-ins use the new 'web'
      if (plugIn.getDeployType().getIsJavaBased())
      {
        jspElem = XmlUtil.getFirstNamedElement(element, "jsp");
      }
      else
      {
        jspElem = XmlUtil.getFirstNamedElement(element, "web");
      }

      String jspView = XmlUtil.getElementValue(jspElem, "view");
      String jspEdit = XmlUtil.getElementValue(jspElem, "edit");
      String jspAdmin = XmlUtil.getElementValue(jspElem, "admin");
      // A missing attribute reads as an empty string, which Boolean.valueOf turns into false.
      boolean isUiCreatable = Boolean.valueOf(element.getAttribute("uicreatable"));

      type.setTitle(title);
      type.setExtRef(extRef);
      type.setJspDir(jspDir);
      type.setViewJsp(jspView);
      type.setEditJsp(jspEdit);
      type.setAdminJsp(jspAdmin);
      type.setUICreatableInd(isUiCreatable);

      try
      {
        type.validate();
        _modTypes.add(type.getExtRef());
        _package.addModuleType(type);
      }
      catch (ValidationException ve)
      {
        _manifestWarnings.addAll(ve.getWarnings());
      }
    }
  }

  private void readApplicationDefs(Element elem, PlugIn plugIn)
      throws BadPackageDefException
  {
    if (null == elem)
    {
      return;
    }

    // Each application gets the id vendor-handle, so vendor abc with handle grades gives
    // abc-grades. A missing links child aborts the whole read with BadPackageDefException, unlike
    // the other problems here, which only warn.
    NodeList appElements = elem.getElementsByTagName("application");
    for (int i = 0; i < appElements.getLength(); i++)
    {
      Element appElem = (Element) appElements.item(i);
      String appHandle = appElem.getAttribute("handle");
      String appTypeString = appElem.getAttribute("type");
      String appName = appElem.getAttribute("name");
      boolean useSsl = Boolean.valueOf(appElem.getAttribute("use-ssl"));
      boolean canAllowGuest = Boolean.valueOf(appElem.getAttribute("can-allow-guest"));
      boolean appIsSysTool = Boolean.valueOf(appElem.getAttribute("is-sys-tool"));
      boolean appIsCourseTool = Boolean.valueOf(appElem.getAttribute("is-course-tool"));
      boolean appIsOrgTool = Boolean.valueOf(appElem.getAttribute("is-org-tool"));
      boolean appIsGroupTool = Boolean.valueOf(appElem.getAttribute("is-group-tool"));
      boolean disableTools = Boolean.valueOf(appElem.getAttribute("disable-tools"));

      Element iconElement = XmlUtil.getFirstNamedElement(appElem, "icons");
      String smallIcon;
      String largeIcon;
      String treeIcon;
      if (null != iconElement)
      {
        smallIcon = XmlUtil.getValueElementValue(iconElement, "small");
        largeIcon = XmlUtil.getValueElementValue(iconElement, "large");
        treeIcon = XmlUtil.getValueElementValue(iconElement, "tree");
      }
      else
      {
        smallIcon = null;
        largeIcon = null;
        treeIcon = null;
      }

      NavigationApplication.Type appType;
      // Type matching ignores case: course, course_only and system map directly, any other
      // non-empty value becomes SHARED, and an empty attribute leaves the type unset so the
      // individual tool flags are used instead.
      if (StringUtil.notEmpty(appTypeString))
      {
        if ("course".equalsIgnoreCase(appTypeString))
        {
          appType = NavigationApplication.Type.COURSE;
        }
        else
        {
          if ("course_only".equalsIgnoreCase(appTypeString))
          {
            appType = NavigationApplication.Type.COURSE_ONLY;
          }
          else
          {
            if ("system".equalsIgnoreCase(appTypeString))
            {
              appType = NavigationApplication.Type.SYSTEM;
            }
            else
            {
              appType = NavigationApplication.Type.SHARED;
            }
          }
        }
      }
      else
      {
        appType = null;
      }

      NavigationApplication app = new NavigationApplication();
      app.setApplication(plugIn.getVendorId() + "-" + appHandle);
      app.setName(appName);
      app.setLabel(appName);
      if (StringUtil.notEmpty(smallIcon))
      {
        app.setSmallIcon(PlugInUtil.getUri(plugIn, smallIcon));
      }

      if (StringUtil.notEmpty(largeIcon))
      {
        app.setLargeIcon(PlugInUtil.getUri(plugIn, largeIcon));
      }

      if (StringUtil.notEmpty(treeIcon))
      {
        app.setTreeIcon(PlugInUtil.getUri(plugIn, treeIcon));
      }

      if (null != appType)
      {
        app.setType(appType);
      }
      else
      {
        app.setIsSystemTool(appIsSysTool);
        app.setIsCourseTool(appIsCourseTool);
        app.setIsOrgTool(appIsOrgTool);
        app.setIsGroupTool(appIsGroupTool);

        // The enabled mask is overridden only for a plug-in not yet installed that sets
        // disable-tools and at least one tool flag; upgrades keep their stored masks in
        // updateNavApps.
        PlugIn existing = _pinMgr.getPlugIn(plugIn.getVendorId(), plugIn.getHandle(), true);
        if (null == existing && disableTools && (appIsSysTool || appIsCourseTool || appIsOrgTool || appIsGroupTool))
        {
          app.setIsEnabledMask(new Mask(32));
        }
      }

      app.setCanAllowGuest(canAllowGuest);
      app.setUseSsl(useSsl);

      // A failed validation only adds warnings; the links below are read whether or not the
      // application was added.
      try
      {
        app.validate();
        _package.addApplication(app);
      }
      catch (ValidationException ve)
      {
        _manifestWarnings.addAll(ve.getWarnings());
      }

      Element linkElements = XmlUtil.getFirstNamedElement(appElem, "links");
      if (null == linkElements)
      {
        throw new BadPackageDefException(_bundle.getString("manifest.error.app-def.links",
            plugIn.getUniqueHandle()));
      }
      readNavigationLinkDefs(linkElements, plugIn, app);
    }
  }

  private void readChannelDefs(Element elem)
  {
    if (null == elem)
    {
      return;
    }
    // Title and URLs are URL-decoded; ext-ref is kept as read and is what updateChannels uses to
    // look for an existing channel.
    NodeList channelElements = elem.getElementsByTagName("rss-channel");
    for (int i = 0; i < channelElements.getLength(); i++)
    {
      Element element = (Element) channelElements.item(i);

      String title = element.getAttribute("title");
      String extRef = element.getAttribute("ext-ref");
      String strUpdateFrequency = element.getAttribute("update-frequency");
      String dataUrl = XmlUtil.getElementValue(element, "data-url");
      String linkUrl = XmlUtil.getElementValue(element, "link-url");
      String imageUrl = XmlUtil.getElementValue(element, "image-url");

      Channel channel = new Channel();
      channel.setTitle(URLUTF8Encoder.decode(title));
      channel.setExtRef(extRef);
      channel.setDataUrl(URLUTF8Encoder.decode(dataUrl));
      channel.setChannelUrl(URLUTF8Encoder.decode(linkUrl));
      channel.setImageUrl(URLUTF8Encoder.decode(imageUrl));
      // update-frequency is parsed with Integer.valueOf, so a non-numeric value throws, and
      // readPackageDef wraps that as BadPackageDefException.
      if (null != strUpdateFrequency && !strUpdateFrequency.equals(""))
      {
        int updateFrequency = Integer.valueOf(strUpdateFrequency);
        channel.setUpdateFrequency(updateFrequency);
      }

      try
      {
        channel.validate();
        _package.addChannel(channel);
      }
      catch (ValidationException ve)
      {
        _manifestWarnings.addAll(ve.getWarnings());
      }
    }
  }

  private void readExtensionDefs(Element elem)
  {
    if (null == elem)
    {
      return;
    }

    // Each definition element is parsed as a module of its own by readExtensions.
    NodeList extElements = elem.getElementsByTagName("definition");
    for (int i = 0; i < extElements.getLength(); i++)
    {
      Element element = (Element) extElements.item(i);
      readExtensions(element);
    }
  }

  /**
   * Parses the module template and extracts the extensions from the module.
   *
   * @param elem The element that represents the module.
   */
  private void readExtensions(Element elem)
  {
    if(null == elem)
    {
      return;
    }

    // parse the module
    ModuleXmlParser xmlHandler = new ModuleXmlParser();
    // A module without a namespace is skipped without any warning.
    ModuleTemplate moduleTemplate = xmlHandler.parseModule(elem);

    // do not support anonymous modules
    String namespace = moduleTemplate.getNamespace();
    if(StringUtil.isEmpty(namespace))
    {
      return;
    }

    // handle the various extension implementations
    for(ExtensionTemplate extTemplate : moduleTemplate.getExtensions())
    {
      try
      {
        // Every extension needs an id and a class, and implementation templates also need a point.
        // Missing fields are gathered into one ValidationException so all are reported together,
        // and only that extension is dropped.
        ValidationException ve = new ValidationException();
        if(StringUtil.isEmpty(extTemplate.getId()))
        {
          ve.addWarning(new ValidationWarning("Extension Id not provided."));
        }
        if(StringUtil.isEmpty(extTemplate.getClassName()))
        {
          ve.addWarning(new ValidationWarning("Extension class not provided."));
        }
        if(extTemplate instanceof ExtensionImplTemplate)
        {
          ExtensionImplTemplate implTemplate = (ExtensionImplTemplate)extTemplate;
          if(StringUtil.isEmpty(implTemplate.getPoint()))
          {
            ve.addWarning(new ValidationWarning("Extension point not provided."));
          }
        }

        // validate the extension
        if (!ve.getWarnings().isEmpty())
        {
          throw ve;
        }

        // add the extension if it is valid
        _package.addExtensionDefinition(extTemplate);
      }
      catch (ValidationException ve)
      {
        _manifestWarnings.addAll(ve.getWarnings());
      }
    }
  }

  private void readDataIntegrationHandlers(Element elem, PlugIn plugin)
  {
    if (null == elem)
    {
      return;
    }

    // The handle element fills the type handle. Handlers are added without validation; the plug-in
    // id copied here is set again from the installing plug-in in updateDataIntegrationHandlers.
    NodeList nodes = elem.getElementsByTagName("data-integration-handler");
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Element handlerElem = (Element) nodes.item(i);

      String handlerName = XmlUtil.getValueElementValue(handlerElem, "name");
      String handlerType = XmlUtil.getValueElementValue(handlerElem, "handle");
      String createUrl = XmlUtil.getValueElementValue(handlerElem, "create-url");
      String editUrl = XmlUtil.getValueElementValue(handlerElem, "edit-url");

      DataIntegrationHandler handler = new DataIntegrationHandler();
      handler.setName(handlerName);
      handler.setTypeHandle(handlerType);
      handler.setCreateURL(createUrl);
      handler.setEditURL(editUrl);
      handler.setPluginsId(plugin.getId());

      _package.addDataIntegrationHandler(handler);

      Element customLinks = XmlUtil.getFirstNamedElement(handlerElem, "links");
      List<DataIntegrationHandlerLink> links = readDataIntegrationHandlerLinks(customLinks, plugin);
      _package.addDataIntegrationHandlerLinks(handler, links);
    }
  }

  private List<DataIntegrationHandlerLink> readDataIntegrationHandlerLinks(Element links, PlugIn plugin)
  {
    // Returns null when there is no links element and an empty list when it has no link children.
    if (null == links)
    {
      return null;
    }

    List<DataIntegrationHandlerLink> customLinks = new ArrayList<DataIntegrationHandlerLink>();

    NodeList nodes = links.getElementsByTagName("link");
    for (int i = 0; i < nodes.getLength(); i++)
    {
      try
      {
        Element handlerElem = (Element) nodes.item(i);
        String name = XmlUtil.getValueElementValue(handlerElem, "name");
        String actionUrl = XmlUtil.getValueElementValue(handlerElem, "action-url");
        String type = XmlUtil.getValueElementValue(handlerElem, "type");

        DataIntegrationHandlerLink link = new DataIntegrationHandlerLink();
        link.setName(name);
        link.setActionURL(actionUrl);
        // Display order follows document position from 1, so a link skipped for a bad type leaves
        // a gap in the numbering.
        link.setDisplayOrder(i + 1);

        // An unknown type skips the link with a warning; a missing type means Integration.
        if (StringUtil.notEmpty(type))
        {
          try
          {
            link.setType(DataIntegrationHandlerLink.Type.fromValue(type));
          }
          catch (EnumConstantNotPresentException ecnpe)
          {
            String handle = plugin.getUniqueHandle();
            ValidationException ve = new ValidationException();
            ve.addWarning(new ValidationWarning(_bundle.getString("manifest.error.dataintegration.link.type", type, handle)));
            throw ve;
          }
        }
        else
        {
          link.setType(DataIntegrationHandlerLink.Type.Integration);
        }

        customLinks.add(link);
      }
      catch (ValidationException ve)
      {
        _manifestWarnings.addAll(ve.getWarnings());
      }
    }

    return customLinks;
  }

  private void readModuleDefs(Element elem, PlugIn plugIn) throws ValidationException
  {
    if (null == elem)
    {
      return;
    }

    // Unlike the other readers, an unknown module type is fatal: it adds a warning and throws
    // ValidationException, which stops all remaining modules and is wrapped by readPackageDef.
    boolean isEnterprisePortal = PortalConfig.isDynamicPortal();
    NodeList nodes = elem.getElementsByTagName("module");
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Module module = new Module();
      Element moduleElement = (Element) nodes.item(i);
      String moduleType = moduleElement.getAttribute("type");
      String moduleTitle = moduleElement.getAttribute("title");

      boolean modTypeInstalled = false;
      // Any loader exception, not only a not-found one, counts as the type not being installed.
      try
      {
        // for module types already installed
        _modTypeLoader.loadByExtRef(moduleType);
        modTypeInstalled = true;
      }
      catch (Exception e)
      {
        // not installed yet
      }

      // if not installed, but in this package, we're good
      if(!modTypeInstalled && !_modTypes.contains(moduleType))
      {
        Object args[] = {plugIn.getUniqueHandle(), URLUTF8Encoder.decode(moduleTitle), moduleType};
        String errMsg = _bundle.getString("manifest.error.unknown.module-type", args);
        _manifestWarnings.add(new ValidationWarning(errMsg));
        throw new ValidationException();
      }

      // titles may contain encoded characters, so run them through the decoder
      module.setTitle(URLUTF8Encoder.decode(moduleTitle));
      module.setModuleTypeExtRef(moduleType);

      Element elModuleDesc = XmlUtil.getFirstNamedElement(moduleElement, "description");
      // Each module is expected to have a description element; its format attribute chooses the
      // text type.
      String moduleDescFmt = elModuleDesc.getAttribute("format");
      FormattedText.Type type;
      if (StringUtil.notEmpty(moduleDescFmt))
      {
        type = FormattedTextMapping.stringToType(moduleDescFmt);
      }
      else
      {
        // fall back to HTML if not specified.
        type = FormattedText.Type.HTML;
      }
      String moduleDesc = XmlUtil.getElementValue(moduleElement, "description");
      module.setDescription(new FormattedText(URLUTF8Encoder.decode(moduleDesc), type));

      boolean isAdmin = Boolean.valueOf(moduleElement.getAttribute("isadmin"));
      module.setAdminInd(isAdmin);

      String isAsync = moduleElement.getAttribute("isasync");
      // default for this is true -- including a null isAsync
      boolean isAsyncInd = !StringUtil.isEqualIgnoreCase("false", isAsync);
      module.setAsyncInd(isAsyncInd);

      boolean hideTitle = Boolean.valueOf(moduleElement.getAttribute("hidetitle"));
      module.setHideTitleInd(hideTitle);

      boolean isDeletable = Boolean.valueOf(moduleElement.getAttribute("isdeletable"));
      module.setDeletableInd(isDeletable);

      boolean userAddable = Boolean.valueOf(moduleElement.getAttribute("useraddable"));
      module.setUserAddableInd(userAddable);

      boolean availableCourse = Boolean.valueOf(moduleElement
          .getAttribute("isavailabletocourse"));
      module.setAvailableCourseInd(availableCourse);

      boolean availableOrg = Boolean.valueOf(moduleElement
          .getAttribute("isavailabletoorganization"));
      module.setAvailableOrgInd(availableOrg);

      // always installable on a dynamic portal, otherwise only when available to courses
      module.setInstallAvailable(isEnterprisePortal || availableCourse);

      module.setPlugInId(plugIn.getId());

      // The ext-ref becomes vendor/suffix, with the decoded title as suffix when ext-ref is
      // absent; vendor abc and title News give abc/News. updateModules matches old modules on this
      // value first.
      String extRefSuffix = moduleElement.getAttribute("ext-ref");
      if(StringUtil.isEmpty(extRefSuffix))
        extRefSuffix = module.getTitle();
      module.setExtRef(plugIn.getVendorId() + "/" + extRefSuffix);

      String strDetachable = moduleElement.getAttribute("isdetachable");
      // isdetachable and sort-priority are applied only when present; a non-numeric sort priority
      // throws and fails the whole read.
      if (null != strDetachable && !strDetachable.equals(""))
      {
        boolean isDetachable = Boolean.valueOf(strDetachable);
        module.setDetachableInd(isDetachable);
      }

      String strSortPriority = moduleElement.getAttribute("sort-priority");
      if (null != strSortPriority && !strSortPriority.equals(""))
      {
        int sortPriority = Integer.valueOf(strSortPriority);
        module.setSortPriority(sortPriority);
      }

      Element extraInfoElement = XmlUtil.getFirstNamedElement(moduleElement, "ExtraInfo");
      PortalExtraInfo extraInfo = new PortalExtraInfo();
      extraInfo.setExtraInfo(ExtraInfo.fromElement(extraInfoElement));
      module.setPortalExtraInfo(extraInfo);

      Element moduleGroupsElem = XmlUtil.getFirstNamedElement(moduleElement, "module-groups");
      List<ModuleGroup> modGroups = new ArrayList<ModuleGroup>();
      // Empty or unknown module-group ids are skipped without a warning; a module left with no
      // groups is installed disabled by updateModules.
      if(null != moduleGroupsElem)
      {
        NodeList moduleGroupNodeList = moduleGroupsElem.getElementsByTagName("module-group");
        for (int j = 0; j < moduleGroupNodeList.getLength(); j++)
        {
          Element moduleGroupElem = (Element) moduleGroupNodeList.item(j);
          String moduleGroupKey = moduleGroupElem.getAttribute("id");
          if(null != moduleGroupKey && !moduleGroupKey.equals(""))
          {
            ModuleGroup modGrp = _moduleGroupMap.fromReference(moduleGroupKey);
            if(null != modGrp)
              modGroups.add(modGrp);
          }
        }
      }

      Element moduleLayoutsElem = XmlUtil.getFirstNamedElement(moduleElement, "module-layouts");
      List<ModuleLayout> modLayouts = new ArrayList<ModuleLayout>();
      if(null != moduleLayoutsElem)
      {
        // Unsigned packages may not place modules on layouts: the whole module-layouts element is
        // refused with one warning, but the module itself is kept.
        if (isUnsigned())
        {
          _manifestWarnings.add(new ValidationWarning("This module not allowed to add module to layout", ""));
        }
        else
        {
          NodeList moduleLayoutNodeList = moduleLayoutsElem.getElementsByTagName("module-layout");
          for (int j = 0; j < moduleLayoutNodeList.getLength(); j++)
          {
            Element moduleLayoutElem = (Element) moduleLayoutNodeList.item(j);
            String moduleLayoutKey = moduleLayoutElem.getAttribute("tabref");
            String moduleLayoutCol = moduleLayoutElem.getAttribute("column");
            String moduleLayoutPos = moduleLayoutElem.getAttribute("position");
            if (null != moduleLayoutKey && !moduleLayoutKey.equals(""))
            {
              try
              {
                // A layout entry needs a tab found by its tabref and a default layout for that
                // tab; otherwise it is dropped without a warning. Column and position are optional
                // integers.
                Tab tab = _tabDAO.loadByExternalReference(moduleLayoutKey);
                if (null != tab)
                {
                  Layout layout = _layoutLoader.loadDefaultByTabId(tab.getId());
                  if (null != layout)
                  {
                    ModuleLayout modLayout = new ModuleLayout();
                    modLayout.setLayoutId(layout.getId());

                    if (!StringUtil.isEmpty(moduleLayoutCol))
                    {
                      modLayout.setColumnNumber(Integer.valueOf(moduleLayoutCol));
                    }
                    if (!StringUtil.isEmpty(moduleLayoutPos))
                    {
                      modLayout.setPosition(Integer.valueOf(moduleLayoutPos));
                    }
                    modLayouts.add(modLayout);
                  }
                }
              }
              catch (PersistenceException pe)
              {
                // ignore -- failing to load causes no warnings
              }
            }
          }
        }
      }

      // Groups and layouts are keyed by this module object, so updateModules reads them back for
      // the same instance.
      _package.addModule(module);
      _package.addModuleGroupsToModule(module, modGroups);
      _package.addModuleLayoutsToModule(module, modLayouts);
    }
  }

  private void readReports(Element elem)
  {
    if (null == elem)
    {
      return;
    }

    NodeList nodes = elem.getElementsByTagName("report-package");
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Element element = (Element) nodes.item(i);
      String reportName = element.getAttribute("file-name");
      // Only file names are kept; processReports resolves them against the reports directory after
      // the web app is unpacked.
      _package.addReportPackageFileName(reportName);
    }
  }

  private void readSchemaDirs(Element elem)
  {
    if (null == elem)
    {
      return;
    }
    NodeList nodes = elem.getElementsByTagName("schema-dir");
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Element element = (Element) nodes.item(i);
      String schemaDirName = element.getAttribute("dir-name");
      String databaseName = element.getAttribute("database");
      PackageDef.SchemaDatabase database = null;

      // An empty database attribute means the default database. A name is matched in lower case;
      // an unknown one adds a warning, leaves database null and still records the directory.
      if (StringUtil.isEmpty(databaseName))
      {
        database = PackageDef.SchemaDatabase.Default;
      }
      else
      {
        try
        {
          database = PackageDef.SchemaDatabase.getFromExternal(databaseName.toLowerCase());
        }
        catch (EnumConstantNotPresentException ecnpe)
        {
          Object[] args = { databaseName, Arrays.asList(PackageDef.SchemaDatabase.values()).toString() };
          String errMsg = _bundle.getString("manifest.error.unknown.database", args);
          _manifestWarnings.add(new ValidationWarning(errMsg));
        }
      }

      _package.addSchemaDir(database, schemaDirName);
      // Each directory is also checked for vendor-prefixed table and constraint names when the
      // package is unsigned.
      checkPrefixedSchema(schemaDirName);
      _schemaIncluded = true;
    }
  }

  private void checkPrefixedSchema(String schemaDirName)
  {
    // Only unsigned installs with an archive are checked. schema.xml is looked for under
    // WEB-INF/schema/dir first and then schema/dir; with neither present nothing is checked.
    if (isUnsigned() && (null != _zip))
    {
      String path = String.format("%s/%s/%s/%s", "WEB-INF", "schema",
          schemaDirName, "schema.xml");
      ZipEntry entry = _zip.getEntry(path);

      if (null == entry)
      {
        path = String.format("%s/%s/%s", "schema",
            schemaDirName, "schema.xml");
        entry = _zip.getEntry(path);
      }

      if (null != entry)
      {
        SchemaXmlParser schemaParser = new SchemaXmlParser(new DbSchemaStringLogger());
        try
        {
          // Every table name must start with the lower-cased vendor id, and within such tables
          // every named check, primary key, foreign key, unique constraint and index must too;
          // empty names pass. For vendor abc, abc_items passes and items fails. Any mismatch gives
          // one warning, and a parse failure gives the syntax warning instead.
          String vendorId = _package.getPlugIn().getVendorId().toLowerCase();

          SchemaDefinition schemaDef = schemaParser.parse(new ZipFileEntry(_zip, path));
          boolean isPrefixed = true;

          for (TableDefinition table : schemaDef.getTableDefinitions())
          {
            if (!table.getTableName().startsWith(vendorId))
            {
              isPrefixed = false;
            }
            else
            {
              List<ColumnDefinition> columns = table.getColumnDefinitions();
              for (ColumnDefinition column : columns)
              {
                CheckValueConstraint cvc = column.getCheckValueConstraint();
                if ((null != cvc) && (StringUtil.notEmpty(cvc.getConstraintName()))
                    && !cvc.getConstraintName().startsWith(vendorId))
                {
                  isPrefixed = false;
                }
              }

              PrimaryKeyConstraint pk = table.getPrimaryKeyConstraint();
              if ((null != pk) && (StringUtil.notEmpty(pk.getConstraintName()))
                  && !pk.getConstraintName().startsWith(vendorId))
              {
                isPrefixed = false;
              }

              List<ForeignKeyConstraint> fks = table.getForeignKeyConstraints();
              for (ForeignKeyConstraint fk : fks)
              {
                if ((StringUtil.notEmpty(fk.getConstraintName()))
                    && !fk.getConstraintName().startsWith(vendorId))
                {
                  isPrefixed = false;
                }
              }

              List<IndexDefinition> indexes = table.getIndexDefinitions();
              for (IndexDefinition idx : indexes)
              {
                if ((StringUtil.notEmpty(idx.getIndexName()))
                    && !idx.getIndexName().startsWith(vendorId))
                {
                  isPrefixed = false;
                }
              }

              List<UniqueConstraint> ucs = table.getUniqueConstraints();
              for (UniqueConstraint uc : ucs)
              {
                if ((StringUtil.notEmpty(uc.getConstraintName()))
                    && !uc.getConstraintName().startsWith(vendorId))
                {
                  isPrefixed = false;
                }
              }
            }
          }

          if (!isPrefixed)
          {
            String errMsg = _bundle.getString("manifest.error.database.prefix");
            _manifestWarnings.add(new ValidationWarning(errMsg));
          }
        }
        catch (Exception ex)
        {
          String errMsg = _bundle.getString("manifest.error.database.schema.syntax");
          _manifestWarnings.add(new ValidationWarning(errMsg));
        }
      }
    }
  }

  /** Load "content-handlers" from the plug-in manifest */
  private void readContentHandlerDefs(Element handlersElement, PlugIn plugIn)
  {
    if (null == handlersElement)
    {
      return;
    }

    // Each handler collects warnings from its types and from validate(); only a handler with none
    // is added, otherwise all its warnings go to the manifest list.
    NodeList handlerList = handlersElement.getElementsByTagName("content-handler");
    for (int i = 0; i < handlerList.getLength(); i++)
    {
      Element handlerElem = (Element) handlerList.item(i);
      String handlerName = XmlUtil.getValueElementValue(handlerElem, "name");
      String handlerHandle = XmlUtil.getValueElementValue(handlerElem, "handle");
      String handlerApplication = XmlUtil.getValueElementValue(handlerElem, "application");
      // An empty application becomes null so readPackageDef skips validateApplicationReference for
      // this handler.
      if (StringUtil.isEmpty(handlerApplication))
      {
        handlerApplication = null;
      }

      Element actionsElem = XmlUtil.getFirstNamedElement(handlerElem, "http-actions");
      String actionCreate = XmlUtil.getValueElementValue(actionsElem, "create");
      String actionModify = XmlUtil.getValueElementValue(actionsElem, "modify");
      String actionRemove = XmlUtil.getValueElementValue(actionsElem, "remove");
      String actionView = XmlUtil.getValueElementValue(actionsElem, "view");
      String actionCPView = XmlUtil.getValueElementValue(actionsElem, "cpview");
      String actionCanCopy = XmlUtil.getValueElementValue(actionsElem, "can-copy");
      // can-copy defaults to true; only an explicit false in any case disables copying.
      boolean canCopy = !"false".equalsIgnoreCase(actionCanCopy);

      Element typesElem = XmlUtil.getFirstNamedElement(handlerElem, "types");
      List<ValidationWarning> chWarnings = new ArrayList<ValidationWarning>();
      List<ContentHandlerType> handlerTypes = readContentHandlerTypes(typesElem, chWarnings);

      Element iconsElem = XmlUtil.getFirstNamedElement(handlerElem, "icons");
      String iconList;
      String iconToolbar;
      if (null != iconsElem)
      {
        iconList = XmlUtil.getValueElementValue(iconsElem, "listitem");
        iconToolbar = XmlUtil.getValueElementValue(iconsElem, "toolbar");
      }
      else
      {
        iconList = null;
        iconToolbar = null;
      }

      // check and register lti placement on load
      final String LTI_PLACEMENT_HANDLER = "lti-placement-handle";
      String ltiPlacementHandlerElem = XmlUtil.getValueElementValue(handlerElem, LTI_PLACEMENT_HANDLER);
      // The placement handle is stored by handler handle and resolved to a placement id in
      // updateContentHandlers, failing the install if no such placement exists.
      if(StringUtil.notEmpty(ltiPlacementHandlerElem))
      {
        _package.getContentHandlerPlacementMap().put(handlerHandle, ltiPlacementHandlerElem);
      }

      ContentHandler contentHandler = new ContentHandler();
      contentHandler.setName(handlerName);
      contentHandler.setHandle(handlerHandle);
      // set the availability to false; plugin will be made available at the end of the installation
      contentHandler.setAvailable(false);
      contentHandler.canCopy(canCopy);

      String cookedView;
      if (StringUtil.notEmpty(actionView))
      {
        cookedView = PlugInUtil.getUri(plugIn, actionView);
      }
      else
      {
        cookedView = null;
      }

      String cookedCPView;
      if (StringUtil.notEmpty(actionCPView))
      {
        cookedCPView = PlugInUtil.getUri(plugIn, actionCPView);
      }
      else
      {
        cookedCPView = null;
      }

      String cookedIconList = null;
      if (StringUtil.notEmpty(iconList))
      {
        cookedIconList = PlugInUtil.getUri(plugIn, iconList);
      }
      String cookedIconToolbar = null;
      if (StringUtil.notEmpty(iconToolbar))
      {
        cookedIconToolbar = PlugInUtil.getUri(plugIn, iconToolbar);
      }
      // When only one icon is given it serves for both list and toolbar; with neither both stay
      // null.
      if (null == cookedIconList)
      {
        cookedIconList = cookedIconToolbar;
      }
      else if (null == cookedIconToolbar)
      {
        cookedIconToolbar = cookedIconList;
      }

      // Create, modify and remove are resolved even when empty, while view and cpview stay null
      // when the manifest omits them.
      String cookedCreate = PlugInUtil.getUri(plugIn, actionCreate);
      String cookedModify = PlugInUtil.getUri(plugIn, actionModify);
      String cookedRemove = PlugInUtil.getUri(plugIn, actionRemove);

      // Every action gets the course and content query parameters through formatContentHref.
      contentHandler.setHttpActionCreate(formatContentHref(cookedCreate));
      contentHandler.setHttpActionModify(formatContentHref(cookedModify));
      contentHandler.setHttpActionRemove(formatContentHref(cookedRemove));
      contentHandler.setHttpActionView(formatContentHref(cookedView));
      contentHandler.setHttpActionCpView(formatContentHref(cookedCPView));
      contentHandler.setIconList(cookedIconList);
      contentHandler.setIconToolbar(cookedIconToolbar);
      contentHandler.setTypes(handlerTypes);
      contentHandler.setApplication(handlerApplication);

      contentHandler.validate();
      chWarnings.addAll(contentHandler.getValidationWarnings());
      if (chWarnings.isEmpty())
      {
        _package.addContentHandler(contentHandler);
      }
      else
      {
        _manifestWarnings.addAll(chWarnings);
      }
    }
  }

  /**
   * Reads the providers and placements from the manifest to create the necessary objects to validate and register the
   * providers and placements
   *
   * @param providersElement
   */
  private void readToolProviderDefs(Element providersElement)
  {
    if (null == providersElement)
    {
      return;
    }
    // A provider domain without a placements element is ignored. Each kept domain becomes a config
    // whose primary host is the domain name, and its placements start unavailable.
    NodeList providerDomainList = providersElement.getElementsByTagName("provider-domain");
    for (int i = 0; i < providerDomainList.getLength(); i++)
    {
      Element providerDomainElm = (Element) providerDomainList.item(i);
      String domainName = XmlUtil.getValueElementValue(providerDomainElm, "domain-name");
      Element placementsElm = XmlUtil.getFirstNamedElement(providerDomainElm, "placements");
      if (null != placementsElm)
      {
        BasicLTIDomainConfig domainConfig = new BasicLTIDomainConfig();
        BasicLTIDomainHost host = new BasicLTIDomainHost();
        host.setDomain(domainName);
        host.setPrimary(true);
        domainConfig.setPrimaryHost(host);

        NodeList placementNodeList = placementsElm.getElementsByTagName("placement");
        List<BasicLTIPlacement> placementList = new ArrayList<BasicLTIPlacement>();
        for (int j = 0; j < placementNodeList.getLength(); j++)
        {
          Element placementElm = (Element) placementNodeList.item(j);
          String label = XmlUtil.getValueElementValue(placementElm, "placement-label-default");
          String handle = XmlUtil.getValueElementValue(placementElm, "placement-handle");
          String type = XmlUtil.getValueElementValue(placementElm, "placement-type");
          String contentType = XmlUtil.getValueElementValue(placementElm, "placement-content-type");
          String allowGrading = XmlUtil.getValueElementValue(placementElm, "placement-allow-grading");
          String url = XmlUtil.getValueElementValue(placementElm, "placement-provider-url");

          BasicLTIPlacement placement = new BasicLTIPlacement();
          // allow-grading defaults to false when absent.
          placement.setAllowGrading(StringUtil.isEmpty(allowGrading) ? false: Boolean.valueOf(allowGrading));
          placement.setName(label);
          placement.setHandle(handle);
          placement.setUrl(url);
          placement.setAvailable(false);
          placement.setType(EnumValueMappingHelper.getEnum(BasicLTIPlacement.Type.class, type));

          // Content handler placements carry a stub handler with one type whose action comes from
          // placement-content-type, defaulting to more when empty or unknown;
          // updateLTIToolProviders reads the action of that first type.
          if (placement.getType().equals(BasicLTIPlacement.Type.ContentHandler))
          {
            ContentHandlerType.ActionType actionType = ContentHandlerType.ActionType.more;
            try
            {
              actionType = StringUtil.notEmpty(contentType) ?
                  EnumValueMappingHelper.getEnum(ContentHandlerType.ActionType.class, contentType)
                  : ContentHandlerType.ActionType.more;
            }
            catch (EnumConstantNotPresentException ecnpe)
            {
              // Leave the action type as more
            }

            ContentHandler contentHandler = new ContentHandler();
            ContentHandlerType newType = new ContentHandlerType();
            newType.setActionType(actionType);
            contentHandler.setTypes(Arrays.asList(newType));

            placement.setContentHandler(contentHandler);
          }

          placementList.add(placement);
        }

        _package.addLTIDomain(domainConfig, placementList);
      }
    }
  }

  /** Load "score-providers" from the plug-in manifest */
  private void readScoreProviderDefs(Element handlersElement, PlugIn plugIn)
  {
    if (null == handlersElement)
    {
      return;
    }

    NodeList scoreProviderList = handlersElement.getElementsByTagName("score-provider");
    for (int i = 0; i < scoreProviderList.getLength(); i++)
    {
      Element scoreProviderElem = (Element) scoreProviderList.item(i);
      String scoreProviderName = XmlUtil.getValueElementValue(scoreProviderElem, "name");
      String scoreProviderHandle = XmlUtil.getValueElementValue(scoreProviderElem, "handle");
      String scoreProviderGradeAction = XmlUtil.getValueElementValue(scoreProviderElem, "grade-action");
      String scoreProviderReviewAction = XmlUtil.getValueElementValue(scoreProviderElem, "review-action");
      // allow-multiple and attempt-based default to false when absent; allow-attempt-grading
      // defaults to true.
      boolean allowMultiple = Boolean.valueOf(XmlUtil.getValueElementValue(scoreProviderElem, "allow-multiple"));
      boolean attemptBased = Boolean.valueOf(XmlUtil.getValueElementValue(scoreProviderElem, "attempt-based"));
      String allowAttemptGradingStr = XmlUtil.getValueElementValue(scoreProviderElem, "allow-attempt-grading");
      boolean allowAttemptGrading = StringUtil.isEmpty(allowAttemptGradingStr) ? true : Boolean.valueOf(allowAttemptGradingStr);

      ScoreProvider scoreProvider = new ScoreProvider();
      scoreProvider.setName(scoreProviderName);
      scoreProvider.setHandle(scoreProviderHandle);
      // Grade and review actions are resolved against the plug-in only when given.
      if(StringUtil.notEmpty(scoreProviderGradeAction))
        scoreProvider.setGradeAction(PlugInUtil.getUri(plugIn, scoreProviderGradeAction));
      if(StringUtil.notEmpty(scoreProviderReviewAction))
        scoreProvider.setReviewAction(PlugInUtil.getUri(plugIn, scoreProviderReviewAction));
      scoreProvider.setAllowAttemptGrading(allowAttemptGrading);
      scoreProvider.setAllowMultiple(allowMultiple);
      scoreProvider.setAttemptBased(attemptBased);

      // Validate that we have everything that is required.
      ValidatorFactory validatorFactory = ValidatorFactory.getInstance();
      // The validator decides: every violation becomes a warning and the provider is dropped; with
      // none the provider is added.
      ConstraintViolation[] violations = validatorFactory.validate(scoreProvider);
      if (null != violations && violations.length != 0)
      {
        for (ConstraintViolation violation : violations)
        {
          _manifestWarnings.add(new ValidationWarning(violation.getLocalizedMessage()));
        }
      }
      else
      {
        _package.addScoreProvider(scoreProvider);
      }
    }

  }

  /**
   * Load "types" from the plug-in manifest. Returns a list of ContentHandlerType based on the "type" nodes of the
   * provided "types" element.
   */
  private List<ContentHandlerType> readContentHandlerTypes(Element typesElem,
      List<ValidationWarning> chWarnings)
  {
    // create-text defaults to none, and action-type must name an ActionType constant exactly, so a
    // missing action fails valueOf with a warning. A type is kept only when both parse. With no
    // types element or no surviving type, one collaborate/none type is supplied, so the list is
    // never empty, although any warning still drops the handler.
    List<ContentHandlerType> result = new ArrayList<ContentHandlerType>();
    if (null != typesElem)
    {
      NodeList typeList = typesElem.getElementsByTagName("type");
      for (int i = 0; i < typeList.getLength(); i++)
      {
        Element typeElem = (Element) typeList.item(i);
        String handlerCreateText = XmlUtil.getValueElementValue(typeElem, "create-text");
        if (StringUtil.isEmpty(handlerCreateText))
        {
          handlerCreateText = ContentHandlerType.CreateText.none.name();
        }
        String handlerAction = XmlUtil.getValueElementValue(typeElem,
            "action-type");
        ContentHandlerType.ActionType actionType = null;
        try
        {
          actionType = ContentHandlerType.ActionType.valueOf(handlerAction);
        }
        catch (Exception ex)
        {
          String errorMsg = _bundle.getString("content.warning.handle");
          String constrMsg = _bundle.getString("content.warning.type.action", handlerAction);
          chWarnings.add(new ValidationWarning(errorMsg, constrMsg));
        }
        ContentHandlerType.CreateText createText = null;
        try
        {
          createText = ContentHandlerType.CreateText.valueOf(handlerCreateText);
        }
        catch (Exception ex)
        {
          String errorMsg = _bundle.getString("content.warning.handle");
          String constrMsg = _bundle.getString("content.warning.type.createText",
              handlerCreateText);
          chWarnings.add(new ValidationWarning(errorMsg, constrMsg));
        }
        if(null != actionType && null != createText)
        {
          result.add(new ContentHandlerType(actionType, createText));
        }
      }
    }
    if(result.isEmpty())
    {
      ContentHandlerType type = new ContentHandlerType(ContentHandlerType.ActionType.collaborate,
          ContentHandlerType.CreateText.none);
      result.add(type);
    }
    return result;
  }

  /**
   * Loads each "link" element in "linksElement" as a NavigationItem and adds each "valid" link to a package definition.
   * Links of an unknown type are skipped, and a link is valid when NavigationItem.validate() returns no warnings.
   */
  @SuppressWarnings("deprecation")
  private void readNavigationLinkDefs(Element linksElement, PlugIn plugIn, NavigationApplication app)
  {
    if (null != linksElement)
    {
      // getElementsByTagName finds link elements at any depth while the child count covers direct
      // element children only, so nested links or non-link children produce a mismatch warning;
      // processing still uses every link element found.
      NodeList linksList = linksElement.getElementsByTagName("link");
      NodeList children = linksElement.getChildNodes();
      int realChildren = 0;
      for (int rc = 0; rc < children.getLength(); rc++)
      {
        Node child = children.item(rc);
        if ((null != child) && (child.getNodeType() == Node.ELEMENT_NODE))
        {
          realChildren++;
        }
      }
      int links = linksList.getLength();
      boolean differ = (links != realChildren);
      if (differ)
      {
        String msg = _bundle.getString("navigation.message.invalid.links", new Object[]{links, realChildren});
        String constraint = _bundle.getString("navigation.warning.invalid.links");
        _manifestWarnings.add(new ValidationWarning(msg, constraint));
      }

      // Keep track of the tools and communication which have links.
      Map<String, NavigationItem> communicationAndTools = new HashMap<String, NavigationItem>();

      // Process each link in the package.
      for (int i = 0; i < linksList.getLength(); i++)
      {
        // i is the position among all link elements, so generated handles below use i+1 even when
        // earlier links were skipped.
        Element linkElem = (Element) linksList.item(i);
        String linkType = XmlUtil.getValueElementValue(linkElem, "type");
        String name = XmlUtil.getValueElementValue(linkElem, "name");
        String description = XmlUtil.getValueElementValue(linkElem, "description");
        String forcedEntitlementUid = XmlUtil.getValueElementValue(linkElem,
            "entitlement-uid");

        // Add icons for the tab unless they use the defaults.
        Element iconsElem = XmlUtil.getFirstNamedElement(linkElem, "icons");
        String iconList;
        if (null != iconsElem)
        {
          iconList = XmlUtil.getValueElementValue(iconsElem, "listitem");
        }
        else
        {
          iconList = null;
        }

        String href = XmlUtil.getValueElementValue(linkElem, "url");

        String family = null;
        String subGroup = null;
        String entitlementUid = null;
        NavigationItem.ComponentType componentType = null;
        NavigationItem.NavigationType navType;
        Mask mask;

        // Each recognised type fixes family, subgroup, navigation type, component type, enabled
        // mask and entitlement; course_tool also appends the course parameters to its URL.
        if ("course_tool".equals(linkType))
        {
          family = "0";
          subGroup = NavigationItemSubgroup.CourseCpCourseTools.getSubgroup();
          navType = NavigationItem.NavigationType.COURSE;
          componentType = NavigationItem.ComponentType.CP_ENTRY;
          entitlementUid = CourseEntitlement.VIEW_COURSE_CONTROL_PANEL.getEntitlementUid();
          mask = new Mask(3);
          href = formatCourseHref(href);
        }
        else if ("system_tool".equals(linkType)
            || "cs_system_tool".equals(linkType)
            || "system_security_tool".equals(linkType)
            || "security_content_filter".equals(linkType)
            || "system_building_block".equals(linkType))
        {
          family = "admin_main";
          navType = NavigationItem.NavigationType.SYSTEM;
          componentType = NavigationItem.ComponentType.ADMIN_ENTRY;
          mask = new Mask(1);

          // The security, content filter and building block variants require a signed package;
          // unsigned ones fall through to the tools and utilities subgroup with the plugin-tools
          // entitlement.
          if ("cs_system_tool".equals(linkType))
          {
            subGroup = NavigationItemSubgroup.AdminContentSystem.getSubgroup();
            entitlementUid = "bbcms.admin.VIEW";
          }
          else if ("system_security_tool".equals(linkType) && _isSigned)
          {
            subGroup = NavigationItemSubgroup.AdminSecurity.getSubgroup();
            entitlementUid = "system.plugin-tools.VIEW";
          }
          else if ("security_content_filter".equals(linkType) && _isSigned)
          {
            family = "security_content_filters";
            subGroup = "";
            entitlementUid = "system.plugin-tools.VIEW";
          }
          else if ("system_building_block".equals(linkType) && _isSigned)
          {
            subGroup = NavigationItemSubgroup.AdminBuildingBlocks.getSubgroup();
            entitlementUid = "system.buildingblocks.VIEW";
          }
          else
          {
            subGroup = NavigationItemSubgroup.AdminToolsAndUtilities.getSubgroup();
            entitlementUid = "system.plugin-tools.VIEW";
          }
        }
        else if ("user_tool".equals(linkType))
        {
          family = "0";
          subGroup = "";
          navType = NavigationItem.NavigationType.SYSTEM;
          componentType = NavigationItem.ComponentType.SYSTEM_ENTRY;
          mask = new Mask(1);
          entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
        }
        else
        {
          if ("tool".equals(linkType))
          {
            href = formatCourseHref(href);
            // The duplicate check uses the formatted href, the same key stored after a successful
            // add, so a second tool or communication link with the same URL is skipped.
            if (StringUtil.notEmpty(href) && communicationAndTools.containsKey(href))
            {
              continue;
            }

            family = "course_tools_area";
            subGroup = "";
            navType = NavigationItem.NavigationType.COURSE;
            componentType = NavigationItem.ComponentType.COURSE_ENTRY;
            mask = new Mask(3);
            entitlementUid = "course.tools.VIEW";
          }
          else if ("communication".equals(linkType))
          {
            href = formatCourseHref(href);
            if (StringUtil.notEmpty(href) && communicationAndTools.containsKey(href))
            {
              continue;
            }

            family = "course_tools_area";
            subGroup = "";
            navType = NavigationItem.NavigationType.COURSE;
            componentType = NavigationItem.ComponentType.COURSE_ENTRY;
            mask = new Mask(3);
            entitlementUid = "course.tools.VIEW";
          }
          else if ("group_tool".equals(linkType))
          {
            family = "agroup";
            subGroup = "";
            navType = NavigationItem.NavigationType.GROUP;
            componentType = NavigationItem.ComponentType.CHILD;
            href = formatGroupHref(href);
            mask = new Mask(3);
            entitlementUid = "course.VIEW";
          }
          else if ("cs_action".equals(linkType))
          {
            family = "cs_action";
            subGroup = "";
            navType = NavigationItem.NavigationType.SYSTEM;
            componentType = NavigationItem.ComponentType.NONE;
            mask = new Mask(1);
            entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
          }
          else if ("cs_tool".equals(linkType))
          {
            family = "cs_tools";
            subGroup = "";
            navType = NavigationItem.NavigationType.SYSTEM;
            componentType = NavigationItem.ComponentType.NONE;
            mask = new Mask(1);
            entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
          }
          else if ("cs_modify_file".equals(linkType))
          {
            family = "cs_modify_file";
            subGroup = "";
            navType = NavigationItem.NavigationType.SYSTEM;
            componentType = NavigationItem.ComponentType.NONE;
            mask = new Mask(1);
            entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
          }
          else if ("cs_modify_folder".equals(linkType))
          {
            family = "cs_modify_folder";
            subGroup = "";
            navType = NavigationItem.NavigationType.SYSTEM;
            componentType = NavigationItem.ComponentType.NONE;
            mask = new Mask(1);
            entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
          }
          else if ("cs_manage_portfolio".equals(linkType))
          {
            family = "cs_manage_portfolio";
            subGroup = "";
            navType = NavigationItem.NavigationType.SYSTEM;
            componentType = NavigationItem.ComponentType.NONE;
            mask = new Mask(1);
            entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
          }
          else if ("cs_my_portfolios".equals(linkType))
          {
            family = "cs_my_portfolios";
            subGroup = "";
            navType = NavigationItem.NavigationType.SYSTEM;
            componentType = NavigationItem.ComponentType.NONE;
            mask = new Mask(1);
            entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
          }
          else if ("user_list_context_menu".equals(linkType))
          {
            family = "list_users";
            subGroup = "";
            navType = NavigationItem.NavigationType.SYSTEM;
            componentType = NavigationItem.ComponentType.MENU_ITEM;
            mask = new Mask(1);
            entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
          }
          else if ("nav_handle_param".equals(linkType))
          {
            // nav_handle_param takes its family from navhandle. A missing navhandle, or a parent
            // that cannot be found, adds a warning and returns, which abandons every remaining
            // link, not just this one.
            family = XmlUtil.getValueElementValue(linkElem, "navhandle");
            if (StringUtil.isEmpty(family))
            {
              String errMsg = _bundle.getString("navigation.handle.required.message", new Object[] { linkType });
              String constraint = _bundle.getString("navigation.warning.handle");
              _manifestWarnings.add(new ValidationWarning(errMsg, constraint));
              return;
            }

            // A family of "0" has no parent navigation item
            if ("0".equals(family))
            {
              mask = new Mask(1);
              entitlementUid = "system.generic.VIEW";
              navType = NavigationItem.NavigationType.SYSTEM;

              // For family 0, navtype may switch to course or group with their own masks and
              // entitlements; default changes only the navigation type and keeps the system mask
              // and entitlement.
              String navTypeStr = XmlUtil.getValueElementValue(linkElem, "navtype");
              if (!StringUtil.isEmpty(navTypeStr))
              {
                if ("course".equals(navTypeStr.toLowerCase()))
                {
                  navType = NavigationItem.NavigationType.COURSE;
                  mask = new Mask(3);
                  entitlementUid = "course.tools.VIEW";
                }
                else if ("group".equals(navTypeStr.toLowerCase()))
                {
                  navType = NavigationItem.NavigationType.GROUP;
                  mask = new Mask(27);
                  entitlementUid = "course.groups.VIEW";
                }
                else if ("default".equals(navTypeStr.toLowerCase()))
                {
                  navType = NavigationItem.NavigationType.DEFAULT;
                }
              }
            }
            else
            {
              // Look up the parent navigation item; without it the link can't be added
              NavigationItem navItem = loadNavigationItem(family);
              // Without a parent, a warning is added and the method returns, so later links are
              // not read either.
              if (null == navItem)
              {
                String errMsg = _bundle.getString("navigation.handle.invalid", new Object[] { family });
                String constraint = _bundle.getString("navigation.warning.handle");
                _manifestWarnings.add(new ValidationWarning(errMsg, constraint));
                return;
              }

              // Load the navigation item parent for these parameters
              mask = navItem.getIsEnabledMask();
              entitlementUid = navItem.getEntitlementUid();
              navType = navItem.getNavigationType();
            }

            subGroup = "";

            // Update the component type
            String navComponentType = XmlUtil.getValueElementValue(linkElem, "component");
            // context and admin have fixed mappings, a blank value maps to NONE, and anything else
            // goes through fromExternalString, falling back to NONE when that fails.
            if (StringUtil.notEmpty(navComponentType))
            {
              if ("context".equalsIgnoreCase(navComponentType))
              {
                componentType = NavigationItem.ComponentType.MENU_ITEM;
              }
              else if ("admin".equalsIgnoreCase(navComponentType))
              {
                componentType = NavigationItem.ComponentType.ADMIN_ENTRY;
              }
              else if ("".equalsIgnoreCase(navComponentType.trim()))
              {
                componentType = NavigationItem.ComponentType.NONE;
              }
              else
              {
                try
                {
                  componentType = NavigationItem.ComponentType.fromExternalString(navComponentType);
                }
                catch (Exception e)
                {
                  componentType = NavigationItem.ComponentType.NONE;
                }
              }
            }
            else
            {
              // no component type is specified. leave the component type as NONE
              componentType = NavigationItem.ComponentType.NONE;
            }
          }
          else if ("course_list_context_menu".equals(linkType))
          {
            family = "list_courses";
            subGroup = "";
            navType = NavigationItem.NavigationType.SYSTEM;
            componentType = NavigationItem.ComponentType.MENU_ITEM;
            mask = new Mask(3);
            entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
          }
          else if ("user_in_course_context_menu".equals(linkType))
          {
            family = "cp_list_modify_users";
            subGroup = "";
            navType = NavigationItem.NavigationType.COURSE;
            componentType = NavigationItem.ComponentType.MENU_ITEM;
            mask = new Mask(3);
            entitlementUid = "course.VIEW";
          }
          else if ("gradebook_extension".equals(linkType))
          {
            family = "cp_gradebook";
            subGroup = "";
            navType = NavigationItem.NavigationType.COURSE;
            componentType = NavigationItem.ComponentType.MENU_ITEM;
            mask = new Mask(3);
            entitlementUid = "course.VIEW";
          }
          else if (null != linkType && linkType.startsWith(NavigationItemSubgroup.VtbeMashup.getSubgroup()))
          {
            family = "0";
            subGroup = NavigationItemSubgroup.VtbeMashup.getSubgroup();
            componentType = NavigationItem.ComponentType.MENU_ITEM;

            if (linkType.endsWith(STR_VTBE_MASHUP_SYS))
            {
              navType = NavigationItem.NavigationType.SYSTEM;
              mask = new Mask(1);
            }
            else
            {
              navType = NavigationItem.NavigationType.COURSE;
              mask = new Mask(3);
            }

            if (linkType.contains(STR_VTBE_MASHUP_PRIVILEGED))
            {
              entitlementUid = "content.trustedcontent.MODIFY";
            }
            else
            {
              entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
            }
          }
          else if (NavigationItemSubgroup.ItemAnalysis.getSubgroup().equals(linkType))
          {
            family = "0";
            subGroup = NavigationItemSubgroup.ItemAnalysis.getSubgroup();
            navType = NavigationItem.NavigationType.COURSE;
            componentType = NavigationItem.ComponentType.MENU_ITEM;
            mask = new Mask(3);
            entitlementUid = SYSTEM_GENERIC_ENTITLEMENT;
          }
          else
          {
            // Unknown types are only logged, never added to the manifest warnings, so they cannot
            // fail the install.
            String errMsg = _bundle.getString("navigation.message.invalid", new Object[]{name, linkType});
            String constrMsg = _bundle.getString("navigation.warning.link");
            LogService svc = LogServiceFactory.getInstance();
            svc.logWarning(String.format("%s - %s. %s", _handle, errMsg, constrMsg));
            continue;
          }
        }

        // Check if an entitlement was forced
        if (StringUtil.notEmpty(forcedEntitlementUid))
        {
          entitlementUid = forcedEntitlementUid;
        }

        // linkhandle is used as is; otherwise the handle is application-nav-handle, or
        // application-nav-position without a handle. The third link of abc-grades without a handle
        // gets abc-grades-nav-3, which findNavItem treats as generated.
        String linkHandle = XmlUtil.getValueElementValue(linkElem, "linkhandle");
        String specifiedHandle = XmlUtil.getValueElementValue(linkElem, "handle");

        String handle;
        if (StringUtil.notEmpty(linkHandle))
        {
          handle = linkHandle;
        }
        else
        {
          handle = String.format("%s-nav-%s", app.getApplication(),
              StringUtil.notEmpty(specifiedHandle) ? specifiedHandle : String.valueOf(i+1));
        }

        // Make sure we have a value.
        if (StringUtil.isEmpty(subGroup))
        {
          // A manifest subgroup only fills an empty one; types that fix their own subgroup ignore
          // it.
          String specifiedSubgroup = XmlUtil.getValueElementValue(linkElem, "subgroup");
          if (StringUtil.notEmpty(specifiedSubgroup))
          {
            subGroup = specifiedSubgroup;
          }
        }

        NavigationItem navigationItem = new NavigationItem();
        navigationItem.setInternalHandle(handle);
        navigationItem.setLabel(name);
        navigationItem.setApplication(app.getApplication());
        navigationItem.setFamily(family);
        navigationItem.setSubGroup(subGroup);
        navigationItem.setDescription(description);
        navigationItem.setNavigationType(navType);
        navigationItem.setComponentType(componentType);
        navigationItem.setIsEnabledMask(mask);
        navigationItem.setEntitlementUid(entitlementUid);

        // Process to make the link initially hidden if it was explicitly indicated in the manifest.
        String initialVisibilityStr = XmlUtil.getValueElementValue(linkElem, "initial-visibility");
        // initial-visibility is applied only when present; updateNavItems later keeps the stored
        // visibility of a matched old item.
        if (StringUtil.notEmpty(initialVisibilityStr))
        {
          boolean initiallyVisible = Boolean.valueOf(initialVisibilityStr);
          navigationItem.setIsVisible(initiallyVisible);
        }

        // javascript: and nav_item: links are used as given; others are resolved against the plug-in
        final String cookedHref;
        if (StringUtil.notEmpty(href) && (href.toLowerCase().startsWith("javascript:")
          || href.toLowerCase().startsWith("nav_item:")))
        {
          cookedHref = href;
        }
        else
        {
          cookedHref = PlugInUtil.getUri(plugIn, href);
        }

        final String cookedSrc;
        if (StringUtil.notEmpty(iconList))
        {
          cookedSrc = PlugInUtil.getUri(plugIn, iconList);
        }
        else
        {
          cookedSrc = null;
        }

        navigationItem.setHref(cookedHref);
        navigationItem.setSrc(cookedSrc);

        // Only items that validate are added and tracked, and only the course tools area family is
        // keyed, so duplicate skipping applies to tool and communication links.
        try
        {
          navigationItem.validate();
          _package.addNavigationLink(navigationItem);

          // Keep track of the tools and comm so we can avoid creation duplicates
          if (StringUtil.notEmpty(href) && "course_tools_area".equals(family))
          {
            communicationAndTools.put(href, navigationItem);
          }
        }
        catch (ValidationException ve)
        {
          _manifestWarnings.addAll(ve.getWarnings());
        }
      }
    }
  }

  private NavigationItem loadNavigationItem(String internalHandle)
  {
    // first, check if the NavigationItem will be installed
    for (NavigationItem navItem : _package.getNavigationLinks())
    {
      if (navItem.getInternalHandle().equals(internalHandle))
      {
        return navItem;
      }
    }

    try
    {
      NavigationItemDbLoader loader = (NavigationItemDbLoader) BbPersistenceManager
          .getInstance(_vi).getLoader("NavigationItemDbLoader");
      // A missing item in the database returns null; any other loader error becomes
      // RuntimeException and aborts parsing.
      return loader.loadByInternalHandle(internalHandle);
    }
    catch (KeyNotFoundException knfe)
    {
      return null;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  public static String formatCourseHref(String orig)
  {
    // Appends STR_CRS_LINK_PARAMS to the URL through UrlUtil.
    return UrlUtil.appendQueryParamStringToUrl(orig, STR_CRS_LINK_PARAMS);
  }

  public static String formatContentHref(String orig)
  {
    // Appends STR_CONTENT_PARAMS to the URL through UrlUtil.
    return UrlUtil.appendQueryParamStringToUrl(orig, STR_CONTENT_PARAMS);
  }

  public static String formatGroupHref(String orig)
  {
    // Appends STR_GRP_LINK_PARAMS to the URL through UrlUtil.
    return UrlUtil.appendQueryParamStringToUrl(orig, STR_GRP_LINK_PARAMS);
  }

  public List<ValidationWarning> getWarnings()
  {
    // Returns the live list, so warnings added later during installation are visible to a caller
    // already holding it.
    return _manifestWarnings;
  }

  /**
   * Unzips plugInWar to the directory indicated by webAppDir. Any existing files in webAppDir are deleted before
   * unzipping takes place.
   *
   * @param plugInWar archive file to unzip
   * @param webAppDir destination directory to write files to
   */
  static void expandPlugInToDir(File plugInWar, File webAppDir, boolean ignoreErrors)
      throws IOException
  {

    // remove old web app contents so we always unzip into an empty directory
    FileUtil.delete(webAppDir);

    // Per-file extraction errors are each logged and then raised as one IOException; with
    // ignoreErrors they are dropped and the partly unpacked tree stays in place.
    ZipResult result = ZipUtil.Default.unzip(plugInWar, webAppDir);
    if (result.hasErrors() && !ignoreErrors)
    {
      Set<File> errorFiles = result.getErrorFiles();
      for (File errorFile : errorFiles)
      {
        Exception e = result.getErrorFor(errorFile);
        LogServiceFactory.getInstance().logError("Error extracting file " + errorFile + " from "
            + plugInWar, e);
      }
      throw new IOException("Error extracting plugin from " + plugInWar + " -- see log file for details");
    }
  }

  /**
   * Installs the plugin webapp into the shared plug-in directory, either through the plug-in cache or by unzipping
   * the package, and stores a copy of the war file there.
   *
   * @throws IOException if there is an error installing the plugin
   */
  void installWebApp(boolean ignoreErrors) throws IOException
  {
    PlugIn plugIn = _package.getPlugIn();

    File sharedPluginDir = _pinMgr.getSharedPlugInDir(plugIn, _vi);
    // The shared directory name is first brought to proper case so later lookups find it.
    FileUtilEx.renameToProperCase(sharedPluginDir);

    File sharedWebAppDir = _pinMgr.getWebAppLocation(sharedPluginDir);

    // With caching on, the old unpacked web app and libextcache are removed and the manager
    // unpacks from the archive; otherwise the archive is unzipped straight into the web app
    // directory.
    if (_pinMgr.isPlugInCachingEnabled())
    {
      // blow away old anything copied from a previous install
      if (sharedWebAppDir.exists())
      {
        FileUtil.delete(sharedWebAppDir);
      }
      File sharedLibExtCache = new File(sharedPluginDir, "libextcache");
      if (sharedLibExtCache.exists())
      {
        FileUtil.delete(sharedLibExtCache);
      }

      _pinMgr.cachePlugin(_pinMgr.getPlugInsDirectory(_vi), plugIn.getUniqueHandle(), _zipLocation, ignoreErrors);
    }
    else
    {
      expandPlugInToDir(_zipLocation, sharedWebAppDir, ignoreErrors);
    }

    //Store the unique code of the plug-in
    _pinMgr.saveChecksum(plugIn.getUniqueHandle(), _zipLocation, sharedPluginDir);

    // The checksum is saved first; the archive is then copied under its own name and moved to the
    // war file name the manager expects.
    FileUtil.copyFile(_zipLocation, sharedPluginDir);

    // move the war from sharedPluginDir to the shared location
    File copiedWar = new File(sharedPluginDir, _zipLocation.getName());
    File targetFile = _pinMgr.getWarFile(sharedPluginDir, plugIn);
    FileUtil.moveFile(copiedWar, targetFile);
  }

  /**
   * Installs the plugin webapp, failing on extraction errors.
   *
   * @throws IOException if there is an error installing the plugin
   * @see #installWebApp(boolean)
   */
  private void installWebApp() throws IOException
  {
    // The full install fails on any extraction error, while the unzipOnly path passes true
    // instead.
    installWebApp(false);
  }

  /**
   * A privileged action to perform the installation.
   */
  private class InstallAction implements PrivilegedExceptionAction<Object>
  {
    /**
     * Reports are looked for in WEB-INF/reports first, then in reports at the web app root.
     */
    private static final String WEB_INF_DIR_NAME = "WEB-INF";

    private static final String REPORTS_DIR_NAME = "reports";

    private final PlugIn _installing;
    private final PlugIn _existing;
    private final boolean _duringInstaller;
    /**
     * Starts true and is cleared only when the same version is reinstalled, which makes
     * PackageInstallTransaction skip every component update.
     */
    private boolean _isNewerVersion = true;
    private boolean _unzipOnly;

    private InstallAction(PlugIn installing, PlugIn existing, boolean duringInstaller, boolean unzipOnly)
    {
      _installing = installing;
      _existing = existing;
      _duringInstaller = duringInstaller;
      _unzipOnly = unzipOnly;
    }

    public Object run() throws Exception
    {
      try
      {
        // unzipOnly only refreshes the web app files, ignoring extraction errors, and never
        // touches the database, status or caches beyond the finally block.
        if (_unzipOnly)
        {
          PackageInstaller.this.installWebApp(true);
        }
        else
        {
          BbPersistenceManager bbpm = BbPersistenceManager.getInstance(_vi);
          PlugInDbPersister pip = (PlugInDbPersister) bbpm
              .getPersister("PlugInDbPersister");

          PlugIn.Status successfulStatus = null;
          PlugIn.Status existingStatus = null;

          // if wrapped in installer, must set boolean so that will remember
          // not to worry about the flushing of plugins that have been changed
          _pinMgr.setSkipCacheInvalidation(_duringInstaller);
          // For an upgrade the new record reuses the stored id, and the stored status is the
          // target unless the version changes. A corrupt record never counts as the same version,
          // so it is always fully reinstalled.
          if (null != _existing)
          {
            existingStatus = _existing.getStatus();
            boolean isSameVersion;

            if (existingStatus == PlugIn.Status.CORRUPT)
            {
              isSameVersion = false;
            }
            else
            {
              isSameVersion = _existing.getVersion().compare(_installing.getVersion()) == 0;
            }

            // if new version is the same, continue on to update
            // the DAO & uninstall/reinstall actions
            // otherwise
            successfulStatus = existingStatus;

            _installing.setId(_existing.getId());

            if (!_duringInstaller)
            {
              _pinMgr.verifyDependencies(_installing);
            }

            // Active plug-ins are deactivated before files change, and existingStatus then reads
            // INACTIVE, so a different target status triggers the enable or disable calls after
            // installation.
            if (existingStatus != PlugIn.Status.INACTIVE
                && existingStatus != PlugIn.Status.CORRUPT)
            {
              _pinMgr.deactivatePlugIn(_installing.getId());
              if (!_duringInstaller)
              {
                try
                {
                  // for cluster -- wait because other nodes will eventually pick up the changes
                  Thread.sleep(_pinMgr.getUndeployDelay());
                }
                catch (InterruptedException e)
                {
                  // unlikely to occur
                  throw e;
                }
              }

              existingStatus = PlugIn.Status.INACTIVE;
            }

            // Same version: keep the stored handle, version and deploy type and skip the component
            // updates. A different version takes the status carried by the new PlugIn and clears
            // the old registration first.
            if (isSameVersion)
            {
              _isNewerVersion = false;

              // reset plugin handle, version and deployment information
              _installing.setHandle(_existing.getHandle());
              _installing.setVersion(_existing.getVersion());
              _installing.setDeployType(_existing.getDeployType());
            }
            else
            {
              // use the status of the plug-in being installed
              successfulStatus = _installing.getStatus();
              _pinMgr.clearForUpdate(_existing.getId());
            }
          }
          else
          {
            // A fresh install targets the DEFAULT status.
            successfulStatus = PlugIn.Status.DEFAULT;
          }

          // INSURANCE to ensure that "default" is not 'corrupt'
          if (successfulStatus == PlugIn.Status.CORRUPT)
          {
            successfulStatus = PlugIn.Status.DEFAULT;
          }

          // start off with CORRUPT Status in the database in case
          // something seriously goes wrong in between here and
          // where the status is reset to correct value.
          _installing.setStatus(PlugIn.Status.CORRUPT);
          pip.persist(_installing);

          _pinMgr.invalidateCaches(_installing);

          // unpack the web app
          PackageInstaller.this.installWebApp();

          // don't allow everything involving database (including creating schema) to be wrapped by the same transaction.
          ConnectionManager connectionManager = BbDatabase.getInstance(_vi).getConnectionManager();
          // Schema updates need the unpacked web app location and run after the component
          // transaction returns, followed by report imports.
          connectionManager.performTransaction(new PackageInstallTransaction());
          File webAppLoc = _pinMgr.getWebAppLocation(_package.getPlugIn(), _vi);
          updateSchema(webAppLoc, _package.getPlugIn().isSigned(),
              _pinMgr.getUniqueHandle(_package.getPlugIn(), _vi));

          // update caches with the updated values
          if (!_duringInstaller)
          {
            _pinMgr.reInit();
          }

          // process reports
          processReports(webAppLoc);

          // if status was the same, but it needs to be enabled
          // then enable it -- this will expose plugin to users
          if (null != existingStatus && successfulStatus != existingStatus)
          {
            // mark it as active (will re-register its modules)
            if (successfulStatus == PlugIn.Status.AVAILABLE)
            {
              _pinMgr.enablePlugIn(_installing.getId());
            }
              // mark it as inactive (will un-register its modules)
            else
            {
              if (successfulStatus == PlugIn.Status.UNAVAILABLE)
              {
                _pinMgr.disablePlugIn(_installing.getId());
              }
              else
              {
                _pinMgr.deactivatePlugIn(_installing.getId());
              }
            }
          }
          else
          {
            _installing.setStatus(successfulStatus);
            pip.persist(_installing);
            _pinMgr.invalidateCaches(_installing);
          }
        }
      }
      catch (PersistenceException e)
      {
        // Rethrow BadPackageDefException nested in PersistenceException
        Throwable nested = e.getCause();
        // Unwrapping lets install() report the package problem's own message rather than the
        // generic register message.
        if (null != nested && nested instanceof BadPackageDefException)
        {
          throw (BadPackageDefException) nested;
        }

        String handle = _installing.getUniqueHandle();
        LogServiceFactory.getInstance().logError("Error persisting plugin: " + handle, e);
        throw e;
      }
      catch (Exception ex)
      {
        LogServiceFactory.getInstance().logError(
            "Error installing plugin " + _installing.getUniqueHandle(), ex);
        throw ex;

      }
      finally
      {
        // Cache invalidation is re-enabled whether installation succeeded or failed.
        _pinMgr.setSkipCacheInvalidation(false);

        // caches were not invalidated while running inside the installer, so do it now
        if (_duringInstaller)
        {
          _pinMgr.invalidateCaches(_installing);
        }
      }

      return null;
    }

    /**
     * Imports the report packages declared in the manifest.
     */
    private void processReports(File webAppLoc) throws ImportValidationException
    {
      File webinfDir = new File(webAppLoc, WEB_INF_DIR_NAME);
      File reportsLoc = new File(webinfDir, REPORTS_DIR_NAME);
      // fall back to a reports directory at the web app root
      if (!reportsLoc.exists())
      {
        reportsLoc = new File(webAppLoc, REPORTS_DIR_NAME);
      }
      // Each listed report package is imported with the plug-in id; an import failure stops the
      // remaining reports and the install.
      for (String report : _package.getReportPackageFileNames())
      {
        File reportLoc = new File(reportsLoc, report);
        ReportDefinitionPackageImporter importer = new ReportDefinitionPackageImporter(reportLoc);
        importer.setPluginId(_installing.getId());
        importer.execute();
      }
    }

    /**
     * Runs the schema updates for each database's schema directories.
     */
    private void updateSchema(File webAppLoc, Boolean isSigned, String uniqueHandle)
        throws SQLException, ParserConfigurationException, SAXException, IOException, InitializationException,
               B2DbInstallHookException
    {
      // Directories are grouped per database; Stats and Default get an updater and any other key
      // is only logged. Each updater receives the web app directory, the signed flag with null
      // counting as false, and the unique handle before update().
      File schemaBaseDirLoc = _package.getSchemaBaseDir(webAppLoc);
      Map<PackageDef.SchemaDatabase, List<String>> schemaDirMap = _package.getSchemaDirs();
      for (Map.Entry<PackageDef.SchemaDatabase, List<String>> entry : schemaDirMap.entrySet())
      {
        List<File> schemaDirs = new ArrayList<File>();
        for (String schemaDir : entry.getValue())
        {
          File schemaDirLoc = new File(schemaBaseDirLoc, schemaDir);
          schemaDirs.add(schemaDirLoc);
        }

        DbSchemaUpdater updater = null;
        switch (entry.getKey())
        {
          case Stats:
            updater = DbSchemaUpdaterFactory.getStatsInstance(schemaDirs);
            break;
          case Default:
            updater = DbSchemaUpdaterFactory.getInstance(schemaDirs);
            break;
          default:
            break;
        }
        if (null != updater)
        {
          updater.setLogger(new PlugInLoggerImpl());
          updater.setWebappDir(webAppLoc);
          updater.setSigned(BooleanUtils.isTrue(isSigned));
          updater.setUniqueHandle(uniqueHandle);
          updater.update();
        }
        else
        {
          LogServiceFactory.getInstance().logInfo(
              "No database instance found for schema directory " + schemaDirs);
        }
      }
    }

    /**
     * Persists the plug-in and its components inside one DatabaseTransaction; the loaders and
     * persisters are fetched when this object is created.
     */
    private class PackageInstallTransaction extends DatabaseTransaction
    {
      private final PlugInDbPersister _pip = PlugInDbPersister.Default.getInstance();
      private final ContentHandlerDbPersister _chp = ContentHandlerDbPersister.Default.getInstance();
      private final NavigationApplicationDbPersister _appPersister = NavigationApplicationDbPersister.Default
          .getInstance();
      private final NavigationApplicationDbLoader _appLoader = NavigationApplicationDbLoader.Default
          .getInstance();
      private final NavigationItemDbPersister _navPersister = NavigationItemDbPersister.Default
          .getInstance();
      private final NavigationItemDbLoader _navLoader = NavigationItemDbLoader.Default.getInstance();

      private final EntitlementDbLoader _entitlementLoader = EntitlementDbLoader.Default.getInstance();
      private final EntitlementDbPersister _entitlementPersister = EntitlementDbPersister.Default
          .getInstance();
      private final CourseRoleEntitlementDbLoader _ceLoader = CourseRoleEntitlementDbLoader.Default.getInstance();
      private final CourseRoleEntitlementDbPersister _cePersister = CourseRoleEntitlementDbPersister.Default.getInstance();
      private final SystemRoleEntitlementDbLoader _seLoader = SystemRoleEntitlementDbLoader.Default.getInstance();
      private final SystemRoleEntitlementDbPersister _sePersister = SystemRoleEntitlementDbPersister.Default.getInstance();

      private final ModuleTypeDbPersister _mtp = ModuleTypeDbPersister.Default
          .getInstance();
      private final ModuleTypeDbLoader _mtl = ModuleTypeDbLoader.Default.getInstance();
      private final ChannelDbLoader _channelLoader = ChannelDbLoader.Default.getInstance();
      private final ChannelDbPersister _channelPersister = ChannelDbPersister.Default.getInstance();
      private final ModuleDbLoader _ml = ModuleDbLoader.Default.getInstance();
      private final ModuleDbPersister _mp = ModuleDbPersister.Default.getInstance();
      private final ModuleModuleGroupDbPersister _modModGroupPersister = ModuleModuleGroupDbPersister.Default
          .getInstance();
      private final ModuleModuleGroupDbLoader _modModGroupLoader = ModuleModuleGroupDbLoader.Default
          .getInstance();

      private final ModuleLayoutDbLoader _modLayoutLoader = ModuleLayoutDbLoader.Default.getInstance();
      private final ModuleLayoutDbPersister _modLayoutPersister = ModuleLayoutDbPersister.Default
          .getInstance();
      private final DataIntegrationHandlerManager _dataIntegrationHandlerManager =
          DataIntegrationHandlerManagerFactory.getInstance();

      public PackageInstallTransaction() throws PersistenceException
      {
        super("PackageInstallTransaction");
      }

      public void run(Connection conn) throws PersistenceException
      {
        try
        {
          // Same-version reinstalls skip everything here and keep the stored components. Each
          // update returns whether the package had that kind of component; with none and no schema
          // directories, a no-components warning is added but the install still proceeds.
          if (_isNewerVersion)
          {
            _pip.persist(_installing, conn);
            boolean hasComponents = false;
            hasComponents |= updateEntitlements(conn);
            hasComponents |= updateScoreProviders();
            hasComponents |= updateLTIToolProviders();
            hasComponents |= updateNavApps(conn);
            hasComponents |= updateContentHandlers(conn);
            hasComponents |= updateNavItems(conn);
            hasComponents |= updateModuleTypes(conn);
            hasComponents |= updateChannels(conn);
            hasComponents |= updateModules(conn);
            hasComponents |= updateDataIntegrationHandlers();
            hasComponents |= updateWebServiceEntitlements();
            hasComponents |= !_package.getSchemaDirs().isEmpty();

            if (!hasComponents)
            {
              String warning = _bundle.getString("plugin.warning.no.components");
              _manifestWarnings.add(new ValidationWarning(warning, ""));
            }
          }
        }
        catch (Exception e)
        {
          // Any failure is wrapped with the handle; InstallAction.run unwraps only a
          // BadPackageDefException cause.
          String handle = _installing.getUniqueHandle();
          throw new PersistenceException("Error persisting plugin: " + handle, e);
        }
      }

      private boolean updateDataIntegrationHandlers()
      {
        // All handlers of the old plug-in are deleted and the package's handlers saved fresh with
        // their links, so nothing is matched or kept across upgrades.
        if (null != _existing)
        {
          _dataIntegrationHandlerManager.deleteHandlersByPluginId(_existing.getId());
        }

        for (DataIntegrationHandler handler : _package.getDataIntegrationHandlers())
        {
          handler.setPluginsId(_installing.getId());
          List<DataIntegrationHandlerLink> customLinks = _package.getDataIntegrationHandlerLinks(handler);
          _dataIntegrationHandlerManager.saveHandlerAndCustomLinks(handler, customLinks);
        }

        return !_package.getDataIntegrationHandlers().isEmpty();
      }

      private boolean updateContentHandlers(Connection conn) throws PersistenceException,
          ValidationException
      {
        List<ContentHandler> packageHandlers = _package.getContentHandlers();
        List<ContentHandler> oldHandlers = new ArrayList<ContentHandler>();
        Map<String, String> placementMap = _package.getContentHandlerPlacementMap();
        BasicLTIPlacementManager placementMgr = BasicLTIPlacementManager.Factory.getInstance();

        // Handlers of the old plug-in missing from the package are deleted; those still present
        // are kept so the new ones can inherit their id, availability and enabled state by handle.
        if (null != _existing)
        {
          // Delete content handlers which existed in old package version
          // but were not installed in new version
          for (ContentHandler ch : _pinMgr.getContentHandlers())
          {
            if (ch.getPlugInId().equals(_existing.getId()))
            {
              if (null == findContentHandler(packageHandlers, ch))
              {
                _chp.deleteById(ch.getId(), conn);
              }
              else
              {
                oldHandlers.add(ch);
              }
            }
          }
        }

        // Now create or update content handlers being installed
        for (ContentHandler ch : packageHandlers)
        {
          if (null != _existing)
          {
            // Preserve the availability and active state
            ContentHandler oldHandler = findContentHandler(oldHandlers, ch);
            if (null != oldHandler)
            {
              ch.setId(oldHandler.getId());
              ch.setAvailable(oldHandler.isAvailable());
              ch.setEnabledState(oldHandler.getEnabledState());
            }
          }

          ch.setPlugInId(_installing.getId());

          // see if there's a placement handle reference
          String placementCh = placementMap.get(ch.getHandle());
          if(StringUtil.notEmpty(placementCh))
          {
            BasicLTIPlacement placement = placementMgr.loadByHandle(placementCh);
            if (null == placement)
            {
              String errorMessage = "bb-manifest.xml error, no placement matches lti-placement-handle in content-handler, "
                  + "the expected placement content handler is :" + placementCh;
              LogServiceFactory.getInstance().logError(errorMessage);
              throw new ValidationException(errorMessage);
            }
            ch.setBasicLTIPlacementId(placement.getId());
          }

          _chp.persist(ch, conn);
        }

        return !packageHandlers.isEmpty();
      }

      private ContentHandler findContentHandler(List<ContentHandler> haystack, ContentHandler needle)
      {
        // Matches by handle only and returns the first match or null.
        for (ContentHandler ch : haystack)
        {
          if (ch.getHandle().equals(needle.getHandle()))
          {
            return ch;
          }
        }
        return null;
      }

      private boolean updateScoreProviders() throws PersistenceRuntimeException
      {
        ScoreProviderDAO dao = ScoreProviderDAO.get();

        // Providers without a plug-in id are adopted by handle: a package provider whose handle
        // matches such a row takes that row's id and is updated, others get a null id and are
        // persisted as new.
        List<ScoreProvider> noPluginScoreProviders = dao.getAllWithNullPluginId();
        Map<String, Id> handleToPk1Map = new HashMap<String, Id>(noPluginScoreProviders.size());
        for (ScoreProvider sp : noPluginScoreProviders)
          handleToPk1Map.put(sp.getHandle(), sp.getId());

        for (ScoreProvider scoreProvider : _package.getScoreProviders())
        {
          scoreProvider.setPluginId(_installing.getId());
          scoreProvider.setId(handleToPk1Map.get(scoreProvider.getHandle()));
          dao.persist(scoreProvider);
        }

        return !_package.getScoreProviders().isEmpty();
      }

      /**
       * This method install the lti placement
       *
       * @return boolean
       */
      private boolean updateLTIToolProviders()
      {
        BasicLTIDomainConfigManager configManager = BasicLTIDomainConfigManagerFactory.getInstance();
        BasicLTIPlacementManager placementMgr = BasicLTIPlacementManager.Factory.getInstance();

        // For each domain: an existing config keeps its host and claims it for this plug-in only
        // if it has no valid plug-in id; a config without a primary host gets the package host; an
        // unknown domain is created through ensureDomainConfig.
        for (Map.Entry<BasicLTIDomainConfig, List<BasicLTIPlacement>> entry : _package.getLTIDomainMap().entrySet())
        {
          BasicLTIDomainConfig config = entry.getKey();
          BasicLTIDomainHost host = config.getPrimaryHost();
          String domain = host.getDomain();
          BasicLTIDomainConfig existingConfig = null;

          try
          {
            existingConfig = configManager.loadByDomain(domain);
          }
          catch (KeyNotFoundException e)
          {
            // we're golden - there's nothing here
          }

          if (existingConfig != null)
          {
            BasicLTIDomainHost existingHost = existingConfig.getPrimaryHost();
            if (existingHost != null)
            {
              if (!Id.isValid(existingHost.getPluginId()))
              {
                existingHost.setPluginId(_installing.getId());
                configManager.save(existingConfig);
              }
            }
            else
            {
              host.setPluginId(_installing.getId());
              existingConfig.setPrimaryHost(host);
              configManager.save(existingConfig);
            }
          }
          else
          {
            existingConfig = configManager.ensureDomainConfig(domain);
            existingConfig.getPrimaryHost().setPluginId(_installing.getId());
            configManager.save(existingConfig);
          }

          // Placements are matched by handle: new ones are saved under the config, existing ones
          // have grading, handler, type and URL overwritten while name and availability are left
          // as stored.
          for (BasicLTIPlacement placement : entry.getValue())
          {
            String handler = placement.getHandle();
            BasicLTIPlacement existingPlacement = null;
            try
            {
              existingPlacement = placementMgr.loadByHandle(handler);
              if (existingPlacement != null && existingPlacement.getType()
                  .equals(BasicLTIPlacement.Type.ContentHandler))
              {
                existingPlacement = placementMgr.loadById(existingPlacement.getId(), true);
              }
            }
            catch (KeyNotFoundException e)
            {
              // we're golden - there's nothing here
            }

            if (existingPlacement == null)
            {
              placement.setBasicLTIDomainConfigId(existingConfig.getId());
              // The action type passed is that of the stub handler's single type, or null for
              // placements without a handler.
              placementMgr.savePlacement(placement,
                  placement.getContentHandler() == null
                      ? null : placement.getContentHandler().getTypes().get(0).getActionType());
            }
            else
            {
              existingPlacement.setAllowGrading(placement.isAllowGrading());
              existingPlacement.setContentHandler(placement.getContentHandler());
              existingPlacement.setType(placement.getType());
              existingPlacement.setUrl(placement.getUrl());
              placementMgr.savePlacement(existingPlacement,
                  existingPlacement.getContentHandler() == null
                      ? null : existingPlacement.getContentHandler().getTypes().get(0).getActionType());
            }
          }
        }

        return !_package.getLTIDomainMap().isEmpty();
      }

      /**
       * This method installs nav apps, first by removing
       * nav apps existing for the plug-in that are not being installed
       * again in the package and setting the plug-in id on ones being
       * installed.
       * Nav apps with the same application handle as an existing one keep
       * the existing id and settings.
       *
       * @param conn The database connection used for persistence
       * @return boolean
       * @throws ValidationException on validation errors
       * @throws PersistenceException on persistence errors
       */
      private boolean updateNavApps(Connection conn) throws ValidationException,
          PersistenceException
      {
        List<NavigationApplication> packageNavApps = _package.getApplications();
        List<NavigationApplication> oldNavApps = new ArrayList<NavigationApplication>();
        if (null != _existing)
        {
          // Delete the old nav apps
          oldNavApps.addAll(_appLoader.loadByPluginId(_existing.getId(), conn));
          // Matching uses the vendor-prefixed application id, so an application whose handle
          // changed is deleted and created again.
          for (NavigationApplication oldNavApp : oldNavApps)
          {
            if (null == findNavApp(packageNavApps, oldNavApp))
            {
              _appPersister.deleteById(oldNavApp.getId(), conn);
            }
          }
        }

        // Persist the package nav apps.
        for (NavigationApplication app : packageNavApps)
        {
          // Kept applications take the stored id, masks and enabled states, so those settings
          // survive an upgrade.
          app.setPlugInId(_installing.getId());
          if (null != _existing)
          {
            NavigationApplication oldNavApp = findNavApp(oldNavApps, app);
            if (null != oldNavApp)
            {
              // reset the primary key for the existing nav app
              app.setId(oldNavApp.getId());
              app.setIsEnabledMask(oldNavApp.getIsEnabledMask());
              app.setAllowGuestMask(oldNavApp.getAllowGuestMask());
              app.setAllowObserverMask(oldNavApp.getAllowObserverMask());
              app.setCourseEnabledState(oldNavApp.getCourseEnabledState());
              app.setOrgEnabledState(oldNavApp.getOrgEnabledState());
            }
          }
          _appPersister.persist(app, conn);
        }

        return !packageNavApps.isEmpty();
      }

      private NavigationApplication findNavApp(List<NavigationApplication> haystack,
          NavigationApplication needle)
      {
        for (NavigationApplication app : haystack)
        {
          // Matches on the application id string only and returns the first match or null.
          if (app.getApplication().equals(needle.getApplication()))
          {
            return app;
          }
        }
        return null;
      }

      private boolean updateNavItems(Connection conn) throws ValidationException,
          PersistenceException
      {
        List<NavigationItem> packageNavItems = _package.getNavigationLinks();
        List<NavigationItem> oldNavItems = new ArrayList<NavigationItem>();
        // The old items are all items of every application the old plug-in owns; those that
        // findNavItem cannot match to a package item are deleted first.
        if (null != _existing)
        {
          // Delete plug-in-specific nav items
          List<NavigationApplication> apps = _appLoader.loadByPluginId(_existing.getId(), conn);
          for (NavigationApplication app : apps)
          {
            oldNavItems.addAll(_navLoader.loadByApplication(app.getApplication(), conn));
          }
          for (NavigationItem oldNavItem : oldNavItems)
          {
            if (null == findNavItem(packageNavItems, oldNavItem))
            {
              _navPersister.deleteById(oldNavItem.getId(), conn);
            }
          }
        }

        Map<String, Integer> maxIndices = new HashMap<String, Integer>();

        // Persist the new package nav items; matching old items keep their id, so we won't re-add duplicate nav
        // items
        for (NavigationItem ni : _package.getNavigationLinks())
        {
          if (null != _existing)
          {
            // First try to match on handle, or on family, component type, navigation type and label.
            NavigationItem oldNavItem = findNavItem(oldNavItems, ni);

            // When no owned item matches, an item with the same handle is looked up in the
            // database and reused only if it belongs to no application.
            if (null == oldNavItem)
            {
              try
              {
                // Fall back to a nav item with the same handle
                oldNavItem = _navLoader.loadByInternalHandle(ni.getInternalHandle());
                // only work with system-level nav items
                if (!StringUtil.isEmpty(oldNavItem.getApplication()))
                {
                  oldNavItem = null;
                }
              }
              catch (KeyNotFoundException knfe)
              {
                // No item found, so it must not be there
              }
            }


            // A match keeps the stored id, handle, visibility and launch setting, overriding
            // initial-visibility from the manifest.
            if (null != oldNavItem)
            {
              // This matches based on the database data, so keep the id, visibility and launch-type
              ni.setId(oldNavItem.getId());
              ni.setInternalHandle(oldNavItem.getInternalHandle());
              ni.setIsVisible(oldNavItem.getIsVisible());
              ni.setLaunchInd(oldNavItem.getLaunchInd());
            }
            else
            {
              // Unmatched items with a generated handle are renumbered past the highest existing
              // number so they do not clash with a kept item's handle.
              if (!oldNavItems.isEmpty())
              {
                // A numbered default handle may collide with an old one; if so, number it after
                // the highest existing one.

                String replacementHandle = checkForDuplicateNavItemName(oldNavItems, maxIndices, ni);
                if (null != replacementHandle)
                {
                  ni.setInternalHandle(replacementHandle);
                }
              }
            }
          }

          _navPersister.persist(ni, conn);
        }

        return !_package.getNavigationLinks().isEmpty();
      }

      /**
       * Check if the navItem is regular item, or one generated from default.  If it's a regular item, then just
       * return null.  If so, grab its base section name, and find the highest number assigned to it in the
       * database.  Then return that number one higher.
       *
       * @param oldNavItems The old nav items
       * @param maxIndices An accumulated map of base section names to max indices, which is updated in this call.
       * @param ni The nav new nav item under consideration
       * @return A default navigation handle incremented one increment vs. highest existing, or null if navItem is not
       *         a default nav item.
       */
      private String checkForDuplicateNavItemName(List<NavigationItem> oldNavItems,
          Map<String, Integer> maxIndices, NavigationItem ni)
      {
        // For a new item abc-grades-nav-2 with old items abc-grades-nav-1 and abc-grades-nav-4,
        // the base is abc-grades, the max is 4 and the result is abc-grades-nav-5; the next
        // generated item of that base gets 6 from maxIndices. With no old item of that base the
        // max stays -1 and null keeps the handle.
        Matcher matcher = NUMBERED_NAV_ITEM_SECTION_PATTERN.matcher(ni.getInternalHandle());
        if (matcher.matches()) // if we're generated off of the default section name
        {
          String baseNavItemName = matcher.group(1);

          // If we have a maxIndex for this section already, grab it; otherwise grab from the database
          int maxIndex = null == maxIndices.get(baseNavItemName) ? -1 : maxIndices.get(baseNavItemName);
          if (maxIndex == -1)
          {
            Pattern navItemNumberPattern = Pattern.compile(baseNavItemName+"-nav-(\\d+$)");

            for (NavigationItem item : oldNavItems)
            {
              Matcher navItemNumberPatternMatcher = navItemNumberPattern.matcher(item.getInternalHandle());
              if (navItemNumberPatternMatcher.matches())
              {
                maxIndex = Math.max(maxIndex, Integer.parseInt(navItemNumberPatternMatcher.group(1)));
              }
            }

          }

          // If we have a max index, increment it and map it as the new max to use for this section
          if (maxIndex > -1)
          {
            maxIndex++;
            maxIndices.put(baseNavItemName, maxIndex);
            return baseNavItemName+"-nav-"+maxIndex;
          }
        }

        return null;
      }

      private NavigationItem findNavItem(List<NavigationItem> haystack, NavigationItem needle)
      {
        // A handle that is not generated matches on equality. Otherwise, and also when such
        // handles differ, items match on family, component type, navigation type and persistent
        // label; equal generated handles alone never match.
        boolean defaultHandle = needle.getInternalHandle().matches(".*-nav-\\d+$");
        for (NavigationItem ni : haystack)
        {
          // handles should still be equal if they're not defaults
          boolean handlesEqual = ni.getInternalHandle().equals(needle.getInternalHandle());
          if (handlesEqual && !defaultHandle)
          {
            return ni;
          }

          // Try the normal values
          if (ni.getFamily().equals(needle.getFamily())
              && ni.getComponentType() == needle.getComponentType()
              && ni.getNavigationType() == needle.getNavigationType()
              && ni.getPersistentLabel().equals(needle.getPersistentLabel()))
          {
            return ni;
          }
        }
        return null;
      }

      private boolean updateEntitlements(Connection conn)
          throws ValidationException, PersistenceException
      {
        List<Entitlement> packageEntitlements = _package.getEntitlements();

        // Stored entitlements are loaded by the installing plug-in's id, the old id on upgrade;
        // those not in the package are deleted, using Entitlement equality through contains().
        Entitlements preExistingEntitlements = _entitlementLoader.loadByPlugInId(_installing.getId());

        // Delete plugin specific entitlements not found in the new package
        Iterator<Entitlement> entitlementsItr = preExistingEntitlements.iterator();
        while (entitlementsItr.hasNext())
        {
          Entitlement e = entitlementsItr.next();
          if (!packageEntitlements.contains(e))
          {
            _entitlementPersister.deleteById(e.getId(), conn);
          }
        }

        for (Entitlement e : packageEntitlements)
        {
          Entitlement preExistingEntitlement = _entitlementLoader.loadByEntitlementUid(e.getEntitlementUid());

          // New uids are created and owned by this plug-in; existing uids are only updated when
          // their type differs, and an unchanged entitlement copies no role mappings.
          boolean createNew = null == preExistingEntitlement;
          boolean updateExisting = null != preExistingEntitlement && ! Objects.equals(preExistingEntitlement.getType(), e.getType());

          // Persist if the entitlement is not found in db or has a different type.
          if (createNew || updateExisting)
          {
            if (createNew)
            {
              e.setPlugInId(_installing.getId());
              _entitlementPersister.persist(e, conn);
            }
            else if (updateExisting)
            {
              preExistingEntitlement.setType(e.getType());
              _entitlementPersister.persist(preExistingEntitlement, conn);
            }

            // Copy the role mappings of the template entitlement.
            String template = _package.getEntitlementTemplate(e.getEntitlementUid());
            // The template's course and system role mappings are copied onto the uid only for
            // roles that lack a mapping, so rerunning adds no duplicates.
            if (StringUtil.notEmpty(template))
            {
              List<RoleEntitlement> courseRoles = _ceLoader.loadByEntitlementId(template, conn);
              for (RoleEntitlement oldRoleEnt : courseRoles)
              {
                RoleEntitlement newRoleEnt = null;
                try
                {
                  newRoleEnt = _ceLoader.loadByRoleIdentifierAndEntitlement(oldRoleEnt.getRoleIdentifier(),
                      e.getEntitlementUid(), conn);
                }
                catch (KeyNotFoundException knfe)
                {
                  // Unimportant, entitlement mapping not found
                }
                if (null == newRoleEnt)
                {
                  newRoleEnt = new RoleEntitlement(e.getEntitlementUid());
                  newRoleEnt.setRoleIdentifier(oldRoleEnt.getRoleIdentifier());
                  _cePersister.persist(newRoleEnt, conn);
                }
              }

              List<RoleEntitlement> sysRoles = _seLoader.loadByEntitlementId(template, conn);
              for (RoleEntitlement oldRoleEnt : sysRoles)
              {
                RoleEntitlement newRoleEnt = null;
                try
                {
                  newRoleEnt = _seLoader.loadByRoleIdentifierAndEntitlement(oldRoleEnt.getRoleIdentifier(),
                      e.getEntitlementUid(), conn);
                }
                catch (KeyNotFoundException knfe)
                {
                  // Unimportant, entitlement mapping not found
                }
                if (null == newRoleEnt)
                {
                  newRoleEnt = new RoleEntitlement(e.getEntitlementUid());
                  newRoleEnt.setRoleIdentifier(oldRoleEnt.getRoleIdentifier());
                  _sePersister.persist(newRoleEnt, conn);
                }
              }
            }
          }
        }
        return !packageEntitlements.isEmpty();
      }

      private boolean updateChannels(Connection conn) throws ValidationException,
          PersistenceException
      {
        for (Channel channel : _package.getChannels())
        {
          // Channels are only ever created: any load failure by ext-ref counts as absent and the
          // channel is persisted with this plug-in id; existing channels are left as stored and
          // this method deletes none.
          boolean existingChannel = true;
          try
          {
            _channelLoader.heavyLoadByExtRef(channel.getExtRef());

          }
          catch (PersistenceException pe)
          {
            existingChannel = false;
          }

          if (!existingChannel)
          {
            channel.setPlugInId(_installing.getId());
            _channelPersister.persist(channel, conn);
          }

        }

        return !_package.getChannels().isEmpty();
      }

      private boolean updateModuleTypes(Connection conn) throws KeyNotFoundException, PersistenceException, ValidationException
      {
        // Matches up the given package of module types with the already installed set.
        // If any are missing from the installion, they are deleted.
        // If any are new, then they are install
        // If any are existing they are updated and the enabled state is preserved.

        List<ModuleType> packageModuleTypes = _package.getModuleTypes();
        List<ModuleType> oldModuleTypes = new ArrayList<ModuleType>();
        if (null != _existing)
        {
          oldModuleTypes.addAll(_mtl.loadByPluginId(_existing.getId(), conn));

          for (ModuleType oldModuleType : oldModuleTypes)
          {
            ModuleType newModuleType = findModuleType(packageModuleTypes, oldModuleType);
            if (null == newModuleType)
            {
              _mtp.deleteById(oldModuleType.getId(), conn);
            }
          }
        }

        for (ModuleType type : packageModuleTypes)
        {
          // Matching is by ext-ref; a kept type takes the stored id and enabled flag.
          type.setPlugInId(_installing.getId());
          if (null != _existing)
          {
            ModuleType oldMt = findModuleType(oldModuleTypes, type);
            if (null != oldMt)
            {
              // reset the primary key and enabled state for the existing module type
              type.setId(oldMt.getId());
              type.setEnabledInd(oldMt.getEnabledInd());
            }
          }

          _mtp.persist(type, conn);
        }

        return !packageModuleTypes.isEmpty();
      }

      private ModuleType findModuleType(List<ModuleType> haystack, ModuleType needle)
      {
        for (ModuleType m : haystack)
        {
          // Matches on ext-ref only and returns the first match or null.
          if (m.getExtRef().equals(needle.getExtRef()))
          {
            return m;
          }
        }
        return null;
      }

      private boolean updateModules(Connection conn) throws KeyNotFoundException, PersistenceException, ValidationException
      {
        // Get modules in plug-in
        List<Module> packageModules = _package.getModules();
        List<Module> oldModules = new ArrayList<Module>();
        if (null != _existing)
        {
          // Determine nest modules that should be deleted:
          // For each plugin module - see if it matches one in the manifest
          oldModules.addAll(_ml.loadHeavyByPluginId(_existing.getId(), conn));
          for (Module oldModule : oldModules)
          {
            Module newModule = findModule(packageModules, oldModule);
            // User-created modules, whose ext-ref equals their own key string, survive even when
            // no package module matches them.
            boolean userCreatedModule = isUserCreatedModule(oldModule);
            // Delete the module
            // only if it is not in the package and not user created
            if (null == newModule && !userCreatedModule)
            {
              _mp.deleteById(oldModule.getId());
            }
          }
        }

        // Register new module
        for (Module module : packageModules)
        {
          module.setPlugInId(_installing.getId());
          // A module is enabled only when it has at least one module group; on upgrade it stays
          // enabled only if it was enabled before, and losing all groups removes its group links.
          boolean moduleAvailable = !_package.getModuleGroups(module).isEmpty();
          module.setEnabledInd(moduleAvailable);

          // Preserve enabled ind and id if its an update
          if (null != _existing)
          {
            Module oldM = findModule(oldModules, module);
            if (null != oldM)
            {
              module.setId(oldM.getId());
              module.setEnabledInd(oldM.getEnabledInd() && moduleAvailable);

              if(null != module.getPortalExtraInfo() && null != oldM.getPortalExtraInfo())
              {
                module.getPortalExtraInfo().setId(oldM.getPortalExtraInfo().getId());
              }

              // remove any existing assoc. with module groups
              if (!moduleAvailable)
              {
                _modModGroupPersister.deleteByModuleId(module.getId());
              }
            }
          }
          // Registration gives the module its id, which the group and layout links below need;
          // links are only added when missing.
          _pinMgr.registerModule(module, conn);

          for (ModuleGroup mg : _package.getModuleGroups(module))
          {
            ModuleModuleGroup existingMmg;
            try
            {
              existingMmg = _modModGroupLoader.loadByModuleIdAndModuleGroupId(module.getId(),
                  mg.getId());
            }
            catch (PersistenceException pe)
            {
              existingMmg = null;
            }
            
            if (null == existingMmg)
            {
              ModuleModuleGroup mmg = new ModuleModuleGroup();
              mmg.setModuleId(module.getId());
              mmg.setModuleGroupId(mg.getId());
              _modModGroupPersister.persist(mmg, conn);
            }
          }

          for (ModuleLayout ml : _package.getModuleLayouts(module))
          {
            ModuleLayout existingML;
            try
            {
              existingML = _modLayoutLoader.loadByLayoutIdAndModuleId(ml.getLayoutId(), module.getId());
            }
            catch (PersistenceException pe)
            {
              existingML = null;
            }

            if (null == existingML)
            {
              ml.setModuleId(module.getId());
              _modLayoutPersister.persist(ml);
            }
          }
        }

        return !packageModules.isEmpty();
      }

      private boolean isUserCreatedModule(Module module)
      {
        // the extref of a user created module is its pk string
        return module.getExtRef().equals(IdWrapper.getPk1AsString(module.getId()));
      }

      private Module findModule(List<Module> haystack, Module needle)
      {
        for (Module m : haystack)
        {
          // Ext-ref matches are tried across the whole list first, then title plus module type, so
          // a module whose ext-ref changed still maps onto its old row.
          if (m.getExtRef().equals(needle.getExtRef()))
          {
            return m;
          }
        }
        // If not found by extref, fall back on matching by title + type
        for (Module m : haystack)
        {
          if (m.getPersistentTitle().equals(needle.getPersistentTitle())
              && m.getModuleTypeExtRef().equals(needle.getModuleTypeExtRef()))
          {
            return m;
          }
        }

        return null;
      }

      private boolean updateWebServiceEntitlements() throws PersistenceException
      {
        // Tool-usage entitlements of the old plug-in are removed and one record is written per
        // required tool entitlement in the manifest; ticket entitlements are not stored here.
        WsToolEntitlementsDAO wstDao = WsToolEntitlementsDAO.get();

        if (null != _existing)
        {
          // Remove any existing WS entitlements
          wstDao.deleteAllForPlugin(_existing.getId(), WsToolEntitlements.UsageType.Tool);
        }

        for (String entitlementUid : _package.getRequiredToolEntitlements())
        {
          WsToolEntitlements ent = new WsToolEntitlements();
          ent.setEntitlementUid(entitlementUid);
          ent.setPluginId(_installing.getId());
          ent.setUsage(WsToolEntitlements.UsageType.Tool);
          wstDao.persist(ent);
        }

        return !_package.getRequiredToolEntitlements().isEmpty();
      }
    }
  }

  public boolean isWebservicesIncluded()
  {
    return _webservicesIncluded;
  }

  public boolean isSchemaIncluded()
  {
    return _schemaIncluded;
  }

  /**
   * @return true only we are not in read-only mode and our plugin associated with me is not signed
   */
  public boolean isUnsigned()
  {
    // ReadOnly always yields false, so parsing in that mode never applies the unsigned
    // restrictions.
    return InstallerMode.Install.equals(_mode) && !_isSigned;
  }

}
