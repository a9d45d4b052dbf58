package blackboard.platform.plugin;

import blackboard.base.InitializationException;
import blackboard.base.ListFilter;
import blackboard.data.ValidationException;
import blackboard.data.coursemap.impl.CourseMapCache;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.navigation.ToolSettings;
import blackboard.data.navigation.ToolSettingsException;
import blackboard.db.ConnectionManager;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.impl.mapping.EnumValueMappingHelper;
import blackboard.persist.navigation.ToolSettingsManager;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.persist.navigation.impl.NavigationCache;
import blackboard.platform.BbServiceManager;
import blackboard.platform.CorePlatformService;
import blackboard.platform.LicenseUtil;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.service.ThemeManager;
import blackboard.platform.branding.service.ThemeManagerFactory;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.contentsystem.manager.PlugInDocumentPermission;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.dataintegration.framework.DataIntegrationHandlerManager;
import blackboard.platform.dataintegration.framework.DataIntegrationHandlerManagerFactory;
import blackboard.platform.depend.CycleDetectedException;
import blackboard.platform.depend.Dependency;
import blackboard.platform.depend.DependencyException;
import blackboard.platform.depend.DependencyList;
import blackboard.platform.depend.DependencySorter;
import blackboard.platform.depend.MavenArtifactDependency;
import blackboard.platform.depend.SimpleDependency;
import blackboard.platform.depend.SimpleDependencyList;
import blackboard.platform.depend.SimpleDependencySorter;
import blackboard.platform.extension.util.ExtensionLifecycleListenerHelper;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleCache;
import blackboard.platform.intl.BundleCacheFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManager;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.MessageArgList;
import blackboard.platform.intl.MessageArgument;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.persistence.impl.Bb6PersistenceService;
import blackboard.platform.plugin.impl.PlugInCacheListener;
import blackboard.platform.plugin.impl.PlugInLifecycleManager;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.platform.reporting.service.ReportDefinitionManager;
import blackboard.platform.reporting.service.ReportDefinitionManagerFactory;
import blackboard.platform.security.AccessManagerService;
import blackboard.platform.security.AccessManagerServiceFactory;
import blackboard.platform.security.PermissionParser;
import blackboard.platform.security.PluginPermissionDef;
import blackboard.platform.service.VersionValidator;
import blackboard.platform.servlet.ContainerAdapter;
import blackboard.platform.servlet.ContainerAdapterFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.platform.vxi.service.VirtualSystemException;
import blackboard.portal.data.Module;
import blackboard.portal.persist.ModuleDbPersister;
import blackboard.portal.persist.PortalExtraInfoDbPersister;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.FilteredList;
import blackboard.util.ReflectionUtil;
import blackboard.util.StringUtil;
import blackboard.util.resolver.Resolver;
import blackboard.util.zip.ZipUtil;
import blackboard.xml.XmlUtil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilePermission;
import java.io.IOException;
import java.net.SocketPermission;
import java.security.AccessController;
import java.security.Permission;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBPermission;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Manages the plugins of each virtual installation.
 * 
 * <pre>
 * IMPORTANT
 * The PlugInManager persists changes immediately. Users of this class should be aware of the
 * immediate persistence effect of changing plugin objects
 * </pre>
 */
@PublicAPI
public class PlugInManager implements CorePlatformService, SingletonService
{
  private final static Pattern BB_MANIFEST_PROPERTIES = Pattern
      .compile("bb-manifest-(\\w+?)\\.properties");
  private final static Set<String> CORE_PATHS = new HashSet<>();
  public final static String CONTENT_CONTEXT_PATH = "/courses";
  private static final String DEFAULT_B2_CATALOG = "http://catalog.example";
  private static final String DEFAULT_B2_DEPLOY_DIR = "webapp";
  private static final String LEGACY_B2_DEPLOY_DIR = "webapp-lagacy";
  @Deprecated
  public static final String    BUILDING_BLOCKS_CATALOG   = DEFAULT_B2_CATALOG;
  private static final String PLUGIN_SYS_DEFAULT_THEME_WEBAPP_SUB_PATH = "css/";
  private static final String PLUGIN_SYS_DEFAULT_THEME_DIR = "webapp/" + PLUGIN_SYS_DEFAULT_THEME_WEBAPP_SUB_PATH;
  private static final String PLUGIN_SYS_DEFAULT_JAVASCRIPT_WEBAPP_SUB_PATH = "js/";
  private static final String PLUGIN_SYS_DEFAULT_JAVASCRIPT_DIR = "webapp/" + PLUGIN_SYS_DEFAULT_JAVASCRIPT_WEBAPP_SUB_PATH;

  static
  {
    CORE_PATHS.add("/webapps/axis");
    CORE_PATHS.add("/webapps/blackboard");
    CORE_PATHS.add("/webapps/chalkbox");
    CORE_PATHS.add("/webapps/collab");
    CORE_PATHS.add("/webapps/login");
    CORE_PATHS.add("/webapps/portal");
    CORE_PATHS.add("/webapps/soap");
    CORE_PATHS.add("/webapps/taglibs");
    CORE_PATHS.add("/webapps/ws");
    CORE_PATHS.add("/webapps/wysiwyg");
    CORE_PATHS.add("/webapps/cmsmain");
    CORE_PATHS.add("/webapps/xythoswfs");
  }

  static final Version          DEFAULT_SYSTEM_VERSION    = new Version(6, 0, 0, 0);

  /** The resource bundle property prefix. */
  public static final String    PLUGIN                    = "PLUGINS_";

  // Context manager
  private ContextManager        _ctxMgr;
  // Access manager
  private AccessManagerService  _accMgr;
  // Log service
  private LogService            _log;
  // Filesystem service
  private FileSystemService     _fileSvc;
  // Resource bundle
  private BbResourceBundle      _bundle;

  // Worker
  private Deployer              _deployer;          
  /**
   * Keyed by virtual installation UID; entries are replaced whole under the synchronized rebuild.
   */
  private final Map<String, ViCacheEntry> _viCache = new ConcurrentHashMap<>(16, 0.9f, 1);
  private final Map<String, Id> _contextPathCache = new ConcurrentHashMap<>(16, 0.9f, 1);
  // Server root path in the Portal file system
  private File                  _pathToRoot;

  // Shared content path
  private File _pathToSharedRoot;

  // Local/Cache path for deploying plugins
  private File                  _pathToCacheRoot;

  private boolean               _useCachedFiles           = false;

  // Container Adapter instance
  private ContainerAdapter      _adapter;

  // Configured undeploy delay
  private int                   _undeployDelay            = 6000;

  // Whether this node deploys plugins
  private boolean _deployPlugins = true;

  private PlugInDependencyDelegate _dependencyDelegate;

  // Whether cache invalidation is skipped
  private boolean _skipCacheInvalidation = false;
  
  @Override
  public void serviceInit(ConfigurationService config) throws InitializationException
  {
    serviceInit(config, LogServiceFactory.getInstance(), ContextManagerFactory.getInstance(), AccessManagerServiceFactory.getInstance(),
                FileSystemServiceFactory.getInstance(), BundleManagerFactory.getInstance().getBundle("plugin"));
  }



  protected void serviceInit(ConfigurationService cfgSvc, final LogService logService, final ContextManager contextManager, final AccessManagerService accessManagerService, final FileSystemService fileSystemService, BbResourceBundle bundle) throws InitializationException
  {
    serviceInit(cfgSvc, logService, contextManager, accessManagerService, fileSystemService, bundle, new Supplier<Deployer>() {
      @Override
      public Deployer get() {
        return new Deployer(PlugInManager.this, logService);
      }
    }, new Supplier<PlugInDependencyDelegate>() {
      @Override
      public PlugInDependencyDelegate get() {
        return new PlugInDependencyDelegate(PlugInManager.this);
      }
    });
  }
  
  protected void serviceInit(ConfigurationService cfgSvc, LogService logService, ContextManager contextManager, AccessManagerService accessManagerService, FileSystemService fileSystemService, BbResourceBundle bundle, Supplier<Deployer> deployerFactory, Supplier<PlugInDependencyDelegate> delegateFactory) throws InitializationException
  {
    try
    {
      _log = logService;
      _ctxMgr   = contextManager;
      _accMgr   = accessManagerService;
      _fileSvc  = fileSystemService;
  
      _pathToRoot = cfgSvc.getBlackboardDir();
      _pathToSharedRoot = cfgSvc.getSharedContentDir();
      _useCachedFiles = Boolean.valueOf(cfgSvc.getBbProperty("bbconfig.plugins.cache.enabled", "false"));
      _pathToCacheRoot = new File(cfgSvc.getBbProperty("bbconfig.cache.dir"));
      _bundle = bundle;
  
      // Undeploy delay
      String undeployDelay = cfgSvc.getBbProperty("blackboard.service.pluginmanager.param.undeploy-delay");
      if (StringUtil.notEmpty(undeployDelay))
      {
        try
        {
          _undeployDelay = Integer.parseInt(undeployDelay);
        }
        catch(NumberFormatException e)
        {
          // The fallback uses a fixed 6000 rather than any earlier value.
          String msg = "Couldn't parse undeployDelay, using default of %d";
          _log.logDebug(String.format(msg, 6000), e);
          _undeployDelay = 6000;
        }
      }
  
      // Container adapter
      String adapterClassName = cfgSvc.getBbProperty("blackboard.service.pluginmanager.param.container-adapter");
      try
      {
        Class<?> adapterClass = Class.forName(adapterClassName);
        // Any failure here, including a missing property, stops initialization with the adapter
        // message.
        _adapter = (ContainerAdapter)adapterClass.newInstance();
        ContainerAdapterFactory.setContainerAdapter(_adapter);
      }
      catch (Exception e)
      {
        _log.logError("Cannot access required service ", e);
        String msg;
        if (null != _bundle)
        {
          msg = _bundle.getString("init.no.adapter");
        }
        else
        {
          msg = "Unable to initialize resource bundle \"plugin\"";
        }
        throw new InitializationException(msg, e);
      }
  
      _deployer = deployerFactory.get();
  
      _deployer.setIgnoreMissing(
          Boolean.valueOf(cfgSvc.getBbProperty("blackboard.service.pluginmanager.param.ignoreMissing", "false")));
  
      // Deploy plugins setting
      _deployPlugins =
          Boolean.valueOf(cfgSvc.getBbProperty("blackboard.service.pluginmanager.param.deploy-plugins", "true"));

      this._dependencyDelegate = delegateFactory.get();

      refreshCachedInfo();
      // The administrative persistence manager registers no caching loader listeners; this one lets
      // a refresh of the plug-in loader reload this manager there too.
      ((Bb6PersistenceService) PersistenceServiceFactory.getInstance()).getAdministrativeDbPersistenceManager()
          .registerCacheListener(new PlugInCacheListener());
    }
    catch (Exception e)
    {
      _log.logError(e.getMessage(), e);
      throw new InitializationException(e.getMessage(), e);
    }
  }

  ContainerAdapter getContainerAdapter()
  {
    return _adapter;
  }

  public void refreshCachedInfo() throws InitializationException
  {
    refreshCachedInfo(VirtualInstallationManagerFactory.getInstance());
  }

  void refreshCachedInfo(VirtualInstallationManager mgr) throws InitializationException
  {
    try
    {
      List<VirtualInstallation> viList = mgr.getAllVirtualInstallations();

      for (VirtualInstallation vi : viList)
      {
        initVICache(vi);
      }
    }
    catch (Exception e)
    {
      throw new InitializationException(_bundle.getString("init.refresh.cache.error"), e);
    }
  }

  public void reInit() throws PersistenceException
  {
    try
    {
      refreshCachedInfo();
    }
    catch (InitializationException e)
    {
      throw new PersistenceException(_bundle.getString("init.general.error"), e);
    }
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return getClass();
  }
  

  boolean isPlugInCachingEnabled()
  {
    return _useCachedFiles;
  }

  /**
   * @return null.
   * @deprecated This method does not really return what the name implies
   */
  @Deprecated
  public File getPlugInsConfigDirectory()
  {
    return null;
  }

  File calculateTempDirectory()
  {
    // The millisecond timestamp makes each call's directory name distinct unless two calls fall in
    // the same millisecond.
    String childPath = "recyclebin/jspupld" + String.valueOf(System.currentTimeMillis());
    return new File(_pathToRoot, childPath);
  }

  public File getTempDirectory()
  {
    File dir = calculateTempDirectory();
    if ( !dir.mkdirs() )
      _log.logError("Unable to create temp directory (" + dir + ")");
    return dir;
  }

  public boolean isPlugInLocalized(Id plugInId)
  {
    PlugIn plugIn = getPlugIn(plugInId);
    // An unknown id also counts as localized.
    return (null == plugIn) || (StringUtil.notEmpty(plugIn.getDefaultLocale()));
  }

  ViCacheEntry getVICacheEntry(String uid)
  {
    return _viCache.get(uid);
  }

  public Version getPlatformVersion()
  {
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      ViCacheEntry vce = getVICacheEntry(vi.getBbUid());
      return vce._platformVersion;
    }
    catch (Exception e)
    {
      _log.logDebug(_bundle.getString("error.no.version"), e);
      return null;
    }
  }

  public Version getContentSystemVersion()
  {
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      ViCacheEntry vce = getVICacheEntry(vi.getBbUid());

      if (null == vce)
      {
        return null;
      }

      return vce._contentSystemVersion;
    }
    catch (PersistenceException e)
    {
      return null;
    }
  }

  public int getUndeployDelay()
  {
    return _undeployDelay;
  }

  public PlugIn getPlugIn(String vid, String handle)
  {
    return getPlugIn(vid, handle, false);
  }
  
  public PlugIn getPlugIn(String contextPath)
  {
    Id pid = _contextPathCache.get(contextPath);
    if (null == pid)
    {
      pid = Id.UNSET_ID;
      try
      {
        VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
        for (PlugIn pi : getPlugIns())
        {
          String path = _deployer.getContextPath(pi, vi);
          if (StringUtil.isEqual(contextPath, path))
          {
            pid = pi.getId();
            break;
          }
        }
      }
      catch (Exception err)
      {
        _log.logDebug("Failed to find plugin with path: "+contextPath, err);
      }
      // Only found ids and known core or non-plugin paths are cached; an unknown path under
      // /webapps/ is looked up again on every call.
      if (Id.isValid(pid))
      {
        _contextPathCache.put(contextPath, pid);
      }
      else if (coreContextPath(contextPath))
      {
        // we know about this one, so cache it as a definite null
        _contextPathCache.put(contextPath, pid);
      }
    }
    // Id.UNSET_ID stored in the cache marks a path known not to belong to a plugin.
    if (!pid.isSet())
    {
      return null;
    }
    return getPlugIn(pid);
  }

  /**
   * Checks whether the path belongs to the core rather than to a plugin.
   * @param contextPath
   * @return true if not a plugin
   */
  private boolean coreContextPath(String contextPath)
  {
    // Any path outside /webapps/ counts as core and is never matched to a plugin.
    if (!contextPath.startsWith("/webapps/"))
    {
      return true;
    }
    return CORE_PATHS.contains(contextPath);
  }    

  public PlugIn getPlugIn(String vid, String handle, boolean expectNullSometimes)
  {
    String hashKey = PlugIn.getUniqueHandle(vid, handle);
    return getPlugIn(hashKey, expectNullSometimes);
  }

  public PlugIn getPlugIn(String uniquePluginHandle, boolean expectNullSometimes)
  {
    PlugIn pin = null;
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      ViCacheEntry vce = getVICacheEntry(vi.getBbUid());

      // Handles are stored and looked up in lower case, so handles that differ only in case
      // collide.
      String lcKey = uniquePluginHandle.toLowerCase();
      pin = vce._hashPlugIns.get(lcKey);

      // During a cache rebuild, plugins already moved into the new hash are still found here.
      if (null == pin && null != vce._newPlugInHash)
      {
        pin = vce._newPlugInHash.get(lcKey);
      }

      // The exception only leads to the log below, so callers still get null; expectNullSometimes
      // only decides whether the miss is logged as an error.
      if (null == pin && !expectNullSometimes)
      {
        throw new Exception("Failed to find plugin");
      }
    }
    catch (Exception e)
    {
      _log.logError(_bundle.getString("plugin.error.notfound", uniquePluginHandle), e);
    }

    return pin;
  }

  public String getContextPath(PlugIn plugin)
  {
    try
    {
      return _deployer.getContextPath(plugin, _ctxMgr.getContext().getVirtualInstallation());
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public PlugIn getPlugIn(Id id)
  {
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      return getPlugIn(id, vi);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  protected PlugIn getPlugIn(Id id, VirtualInstallation vi)
  {
    try
    {
      ViCacheEntry vce = _viCache.get(vi.getBbUid());
      for (PlugIn pin : vce._alPlugIns)
      {
        if (pin.getId().equals(id))
        {
          return pin;
        }
      }

      _log.logDebug(_bundle.getString("plugin.error.notfound", id.toExternalString()));
    }
    catch (Exception e)
    {
      // Nothing to do
    }

    return null;
  }

  public List<PlugIn> getPlugIns()
  {
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      return _viCache.get(vi.getBbUid())._alPlugIns;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public List<PlugIn> getVisiblePlugIns()
  {
    List<PlugIn> plugins = getPlugIns();
    if (null == plugins)
    {
      return Collections.emptyList();
    }

    ListFilter visibleFilter = new ListFilter()
    {
      @Override
      protected boolean passesFilter(Object listElement)
      {
        PlugIn plugin = (PlugIn)listElement;
        return !plugin.isHidden();
      }
    };

    return new FilteredList<PlugIn>(plugins, visibleFilter).apply();
  }


  /**
   * @return null. 
   * @deprecated
   */
  @Deprecated
  public List<PlugIn> getAvailablePlugIns()
  {
    return null;
  }

  public ContentHandler getContentHandler(String handle)
  {
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      List<ContentHandler> handlers = _viCache.get(vi.getBbUid())._alContentHandlers;

      for (ContentHandler ch : handlers)
      {
        if (ch.getHandle().equals(handle))
        {
          return ch;
        }
      }
    }
    catch (Exception e)
    {
      // Nothing to do
    }

    return null;
  }

  public List<ContentHandler> getContentHandlers()
  {
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      return _viCache.get(vi.getBbUid())._alContentHandlers;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * @return null. 
   * @deprecated
   */
  @Deprecated
  public List<ContentHandler> getAvailableContentHandlers()
  {
    return null;
  }

  public void removePlugIn(Id id) throws PersistenceException
  {
    removePlugIn(id, true);
  }

  public void clearForUpdate(Id id) throws PersistenceException
  {
    this.removePlugIn(id, false);
  }

  private void removePlugIn(Id id, boolean fullDelete) throws PersistenceException
  {
    removePlugIn(id, fullDelete, ReportDefinitionManagerFactory.getInstance(),
        ReportDefinitionDbLoader.Default.getInstance(), DataIntegrationHandlerManagerFactory.getInstance(),
        ThemeManagerFactory.getInstance(), ConnectionManager.getDefaultInstance());
  }

  void removePlugIn(final Id id, final boolean fullDelete, final ReportDefinitionManager reportDefinitionManager,
                    final ReportDefinitionDbLoader reportDefinitionDbLoader,
                    final DataIntegrationHandlerManager handlerMgr, final ThemeManager themeManager,
                    ConnectionManager connectionManager)
      throws PersistenceException
  {
    // Remove resolvers
    Resolver.removeResolversFromContext();

    // If the id is unknown, plugin is null, the event call and loader below fail, and the error
    // message built in the catch throws a NullPointerException instead of PersistenceException.
    final PlugIn plugin = getPlugIn(id);
    Connection conn = null;

    try
    {
      PlugInLifecycleManager.Factory.getInstance().fireEvent(plugin, PlugInLifecycleListener.PlugInLifecycleEvent.Uninstall);

      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      
      // remove any report definitions that are associated with the plugin
      List<ReportDefinition> defs = reportDefinitionDbLoader.loadByPlugIn(plugin.getId(), null);
      List<Id> reportDefIds = new LinkedList<Id>();
      for (ReportDefinition rd : defs)
      {
        reportDefIds.add(rd.getId());
      }
      reportDefinitionManager.remove(reportDefIds);

      // Data integration handlers are kept when clearing for update and deleted only on a full
      // removal.
      if (fullDelete)
        handlerMgr.deleteHandlersByPluginId(plugin.getId());

      conn = connectionManager.getConnection();
      removePlugInFromDb(id, fullDelete, conn);
      // Cache invalidation runs inside doPrivileged, so a plugin on the call stack does not need
      // the permissions it uses.
      AccessController.doPrivileged(new PrivilegedAction<Boolean>()
      {
        @Override
        public Boolean run()
        {
          invalidateCaches(plugin);
          return true;
        }
      });

      // Only the update path undeploys here; a full delete leaves undeploying to the next cache
      // rebuild, which finds the plugin gone.
      if (!fullDelete)
      {
        _deployer.undeploy(plugin, vi);
      }

      // Files are removed from both the local cache copy and the shared copy; with caching
      // disabled both point to the same directory.
      removePluginFiles(getPlugInDir(plugin, vi), plugin, fullDelete, themeManager);
      removePluginFiles(getSharedPlugInDir(plugin, vi), plugin, fullDelete, themeManager);
    }
    catch (Exception e)
    {
      throw new PersistenceException(_bundle.getString("plugin.remove.error", plugin.getUniqueHandle()), e);
    }
    finally
    {
      connectionManager.releaseConnection(conn);
    }
  }

  void removePluginFiles(File pluginDir, PlugIn plugin, boolean fullDelete, ThemeManager themeManager)
  {
    File war = getWarFile(pluginDir, plugin);
    if (war.exists())
    {
      FileUtil.delete(war);
    }

    File checksum = getChecksumFile(pluginDir, plugin.getUniqueHandle());
    if (checksum.exists())
    {
      FileUtil.delete(checksum);
    }

    File webapp = getWebAppLocation(pluginDir);
    // The webapp directory is deleted without an existence check.
    FileUtil.delete(webapp);

    if (fullDelete)
    {
      List<Theme> themes = themeManager.getAllThemes();
      for (Theme theme : themes)
      {
        try
        {
          FileUtil.delete(getThemeArtifactsDir(plugin, theme, themeManager));
        }
        catch (IOException ioe)
        {
          String errorMsg = "Error occurred while trying to delete theme artifacts for plugin being removed. Theme ref: %s, Plugin handle: %s";
          _log.logError(String.format(errorMsg, theme.getExtRef(), plugin.getUniqueHandle()), ioe);
        }
      }
    }

    // Last, delete the plugin directory
    pluginDir.delete();
  }

  /**
   * Does nothing. 
   * @deprecated
   */
  @Deprecated
  public void setDataIntegrationsInactive(Id plugInId) {
    
  }

  void removePlugInFromDb(Id id, boolean fullDelete, Connection conn) throws PersistenceException
  {
    try
    {
      if (fullDelete)
        PlugInDbPersister.Default.getInstance().deleteById(id, conn);
      else
        PlugInDbPersister.Default.getInstance().clearForUpdateById(id, conn);
    }
    catch (Exception e)
    {
      PlugIn plugin = getPlugIn(id);
      throw new PersistenceException(_bundle.getString("plugin.remove.error", plugin.getUniqueHandle()), e);
    }
  }

  void initVICache(VirtualInstallation vi) throws Exception
  {
    initVICache(vi, ExtensionLifecycleListenerHelper.Factory.getInstance(), BbPersistenceManager.getInstance(vi),
        new SimpleDependencySorter(), ConfigurationServiceFactory.getInstance());
  }
  
  /**
   * Loads the plugins of the given virtual installation, initializes them and refreshes
   * the cache entry of the virtual installation.
   *
   * @param vi VirtualInstallation that the Plugin Manager is being initialized on
   * @throws Exception
   */
  synchronized void initVICache(VirtualInstallation vi,
      ExtensionLifecycleListenerHelper helper,
      BbPersistenceManager bbpm, DependencySorter<PlugIn> sorter, ConfigurationService configurationService) throws Exception {
     
     // This defaults to true, so when the compatibility check throws, caching keeps the local
     // copies and manifests are checked against the file version.
     boolean runningWithNewerDatabase = true;
     Version versionFromFile = null;
     try {
       VersionValidator vv = new VersionValidator();
       vv.validateReleaseLevelCompatibility();
       runningWithNewerDatabase = vv.isRunningWithNewerDatabase();
       if (runningWithNewerDatabase) {
         versionFromFile = vv.getVersionFromFile();
       }       
     }
     catch (InitializationException ise) {
       // Compatibility unknown: keep assuming a newer database
     }
     
     // stop listening, we'll refresh everything now
     helper.suspendFiringEvents();
     try {

  
    ViCacheEntry vce = this.getVICacheEntry(vi.getBbUid());
    if (null == vce)
    {
      vce = new ViCacheEntry();
    }
    //exception should not happen, unless there is an error in build number
    try
    {
      vce._platformVersion = Version.parse(LicenseUtil.getBuildNumber());
    }
    catch (Exception e)
    {
      // If the build number is invalid, fall back to the default system version
      vce._platformVersion = DEFAULT_SYSTEM_VERSION;
    }

    //exception should not happen, unless there is an error in build number
    try
    {
      vce._contentSystemVersion = Version.parse(LicenseUtil.getBbcmsBuildNumber());
    }
    catch (Exception e)
    {
      // the client must decide what to do, if this is null.
      vce._contentSystemVersion = null;
    }

    PlugInDbLoader pidbl = (PlugInDbLoader) bbpm.getLoader("PlugInDbLoader");
    List<PlugIn> plugins = pidbl.loadAll(vi);

    vce._newPlugInHash = new ConcurrentHashMap<String, PlugIn>(16, 0.9f, 1);
    // This is false only during the first load, while serviceInit is still running; extended
    // libraries are registered only then.
    boolean initialized = BbServiceManager.isServiceInitialized(PlugInManager.class.getName());
    
    if (!initialized)
    {
      File blackboardDir = configurationService.getBlackboardDir();
      _adapter.registerExtendedLibraries(CONTENT_CONTEXT_PATH,
          new File(blackboardDir, "webapps/content"), Arrays.asList("blackboard"));
    }
    
    for (PlugIn plugIn : plugins)
    {
      String uniqueHandle = getUniqueHandle(plugIn, vi);
      // This is true when the cached copy was refreshed from the shared copy during this pass.
      boolean justUnzipped = cachePlugInDir(plugIn, vi, runningWithNewerDatabase);
      PlugInManifest manifest = loadManifest(plugIn, vi, uniqueHandle, versionFromFile); 
      plugIn.setManifest(manifest);
      if (justUnzipped && runningWithNewerDatabase) {
        LogServiceFactory.getInstance().logError("Plugin " + uniqueHandle + " was just unzipped even though our database is newer.  For now, assuming it is OK:" + manifest.isValidForRunningVersion());
      }

      try
      {
        deploySharedLibraries(plugIn, vi);
      }
      catch (IOException e)
      {
        _log.logError("Unable to deploy shared libraries for " + plugIn.getUniqueHandle(), e);
      }
      
      PlugIn.Status status = plugIn.getStatus();
      if (!initialized)
      {
        if (PlugIn.Status.AVAILABLE == status || PlugIn.Status.UNAVAILABLE == status)
        {
          _deployer.registerExtendedLibraries(plugIn, vi);
        }
      }
    }
    
    /*
     * Sort plugins by dependencies; the list is walked from its end below. If sorting
     * fails, the plugins are walked in load order.
     */
    DependencyList<PlugIn> dependencyList = new SimpleDependencyList<PlugIn>();
    ListIterator<PlugIn> listIter = null;
    // The sorted copy is walked from its end; if the sort throws on a cycle, listIter stays null
    // and the raw load order is walked instead.
    try {
      dependencyList.addAll(sorter.sort(plugins));
      listIter = dependencyList.listIterator(dependencyList.size());
    } catch (CycleDetectedException cde) {
      String msg = "Cyclic dependency found - review logs and newly installed B2s; fix using B2Manager; and restart Learn before continuing";
      LogServiceFactory.getInstance().logError(msg, cde);
    }

    // This is reached only when sorting failed.
    if (null == listIter)
    {
      listIter = plugins.listIterator(plugins.size());
    }

    // Iterate over the list backwards; on duplicate handles the lowest indexed plugin ends up in the hash
    while (listIter.hasPrevious())
    {
      PlugIn plugIn = listIter.previous();
      // Removing the handle from the old hash does two jobs: it yields the previous instance,
      // whose status drives the deploy decision, and whatever is left in the old hash afterwards
      // is undeployed as gone.
      PlugIn checkPlugIn = vce._hashPlugIns.remove(plugIn.getUniqueHandle().toLowerCase());
      String uniqueHandle = getUniqueHandle(plugIn, vi);
      // Lookups during this rebuild also check the new hash, so a plugin already initialized here
      // can be found by handle before the swap further down.
      vce._newPlugInHash.put(plugIn.getUniqueHandle().toLowerCase(), plugIn);
      List<PlugIn> dependencies;
      if (dependencyList.isEmpty()) {
        dependencies = Collections.emptyList();
      }
      else {
        // The part of the sorted list that holds the plugin's dependencies
        dependencies = dependencyList.subList(plugIn, false);
      }
      initPlugin(vi, plugIn, checkPlugIn, uniqueHandle, dependencies);
    }

    // Every plugin still loaded was removed from vce._hashPlugIns above, so the
    // remaining entries are plugins that no longer exist and get undeployed.
    for (PlugIn pinToRemove : vce._hashPlugIns.values())
    {
      try
      {
        _deployer.undeploy(pinToRemove, vi);
      }
      catch (Exception e)
      {
        String msg = "Could not undeploy " + getUniqueHandle(pinToRemove, vi);
        _log.logError(msg, e);
      }
    }
    
    // remove any plugins that no longer exist
    vce._alPlugIns = plugins;
    // The swap comes only after every plugin has been initialized; until then, readers see the old
    // hash plus the partly filled new one.
    vce._hashPlugIns = vce._newPlugInHash;
    // Clearing the new hash ends the window in which getPlugIn falls back to it.
    vce._newPlugInHash = null;

    ContentHandlerDbLoader chdbl = (ContentHandlerDbLoader) bbpm.getLoader("ContentHandlerDbLoader");
    vce._alContentHandlers = chdbl.loadAll(vi);
    // The entry goes into the map only at the end, so a new installation has no entry until its
    // first full load is done.
    _viCache.put(vi.getBbUid(), vce);

    }
    finally
    {
      // Event firing resumes whether or not the rebuild above completes.
      helper.resumeFiringEvents();
    }
  }

  /**
   * 
   * @param vi Virtual installation
   * @param plugIn Plugin to initialize
   * @param oldPlugIn Previous plugin info
   * @param uniqueHandle Unique handle of the plugin
   * @param dependencies Dependencies of the plugin
   */
  void initPlugin(VirtualInstallation vi, PlugIn plugIn, PlugIn oldPlugIn, String uniqueHandle, List<PlugIn> dependencies)
  {
    // Corrupt plugins get no permissions and no deploy action; loadManifest still ran for them.
    if (plugIn.getStatus().equals(PlugIn.Status.CORRUPT))
    {
      return;
    }

    try
    {
      File plugInDir = getPlugInDir(plugIn, vi);
      File workingDir = _adapter.getWorkingDir(uniqueHandle);
      // Permissions are registered for the resolved path as well
      File canonicalDir = plugInDir.getCanonicalFile();

      // On nodes that do not deploy plugins, no code sources are registered and checkDeployAction
      // returns at once.
      if (_deployPlugins)
      {
        Permissions perms = buildPermissions(plugIn, vi);
        _accMgr.registerCodeSource(plugInDir, perms);
        // The same set is registered under the canonical path as well, so a path reached through a
        // symbolic link still matches.
        _accMgr.registerCodeSource(canonicalDir, perms);
        _accMgr.registerCodeSource(workingDir, perms);
      }

      // A plugin with no earlier instance is treated as previously inactive, so an active plugin
      // is deployed.
      PlugIn.Status oldStatus = (null != oldPlugIn) ? oldPlugIn.getStatus() : PlugIn.Status.INACTIVE;
      checkDeployAction(plugIn, oldStatus, vi, dependencies);

      MessageArgument msgArg = new MessageArgument(uniqueHandle, MessageArgument.Type.STRING);
      MessageArgList msgArgList = new MessageArgList();
      msgArgList.put("plugin", msgArg);

      if (_log.isDebugEnabled())
      {
        String message = _bundle.getString("init.set.perms.success", msgArgList);
        _log.logDebug(message);
      }
    }
    catch (IOException ioe)
    {
      MessageArgument msgArg = new MessageArgument(uniqueHandle, MessageArgument.Type.STRING);
      MessageArgList msgArgList = new MessageArgList();
      msgArgList.put("plugin", msgArg);

      String message =
          String.format("%s %s", _bundle.getString("init.set.perms.failure", msgArgList), ioe.getMessage());
      _log.logError(message, ioe);
    }

  }

  void setPlugInAvailable(PlugIn plugIn, PlugIn.Status newStatus, VirtualInstallation vi,
      NavigationApplication.EnabledState initialCourseOrgEnabledState) throws PersistenceException
  {
    PlugIn.Status oldStatus = plugIn.getStatus();
    // An unchanged status is a no-op, so no stored procedure runs and no caches are invalidated.
    if (oldStatus == newStatus)
    {
      return;
    }

    String enabledStateMapping;
    if (null == initialCourseOrgEnabledState)
    {
      enabledStateMapping = EnumValueMappingHelper.getMapping(PlugInManagerEx.DEFAULT_TOOL_ENABLED_STATE);
    }
    else
    {
      enabledStateMapping = EnumValueMappingHelper.getMapping(initialCourseOrgEnabledState);
    }

    CallableStatement stmt = null;
    Connection conn = null;
    try
    {
      conn = ConnectionManager.getDefaultConnection();
      stmt = conn.prepareCall("{call set_plugin_available(?,?,?)}");
      stmt.setLong(1, ((PkId)plugIn.getId()).getKey());
      stmt.setString(2, newStatus.toFieldName());
      stmt.setString(3, enabledStateMapping);
      stmt.execute();
      plugIn.setStatus(newStatus);

      // The deploy action is worked out from the status held before the call and the new one set
      // above.
      checkDeployAction(plugIn, oldStatus, vi, getPluginDependencies(plugIn));
      invalidateCaches(plugIn);
    }
    catch(Exception e)
    {
      throw new PersistenceException("Failed to make plugin available: " + plugIn.getName(), e);
    }
    finally
    {
      DbUtil.close(stmt);
      ConnectionManager.releaseDefaultConnection(conn);
    }
  }

  public void disablePlugIn(Id id) throws PersistenceException
  {
    VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
    PlugIn plugIn = getPlugIn(id, vi);

    try
    {
      PlugInLifecycleManager.Factory.getInstance().fireEvent(plugIn, PlugInLifecycleListener.PlugInLifecycleEvent.Unavailable);
      setPlugInAvailable(plugIn, PlugIn.Status.UNAVAILABLE, vi, null);
    }
    catch (VirtualSystemException vse)
    {
      throw new PersistenceException(_bundle.getString("plugin.unset.context", plugIn.getUniqueHandle()), vse);
    }
  }

  public void enablePlugIn(Id id) throws PersistenceException
  {
    enablePlugIn(id, false);
  }

  void enablePlugIn(Id id, boolean isCourseOrgToolInitiallyAvailable) throws PersistenceException
  {
    enablePlugIn(id, isCourseOrgToolInitiallyAvailable, true);
  }

  void enablePlugIn(Id id, boolean isCourseOrgToolInitiallyAvailable, boolean fireLifecycleEvent) throws PersistenceException
  {
    VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
    PlugIn plugIn = getPlugIn(id, vi);
    try
    {
      if (isCourseOrgToolInitiallyAvailable)
      {
        setPlugInAvailable(plugIn, PlugIn.Status.AVAILABLE, vi, NavigationApplication.EnabledState.DefaultOn);
      }
      else
      {
        setPlugInAvailable(plugIn, PlugIn.Status.AVAILABLE, vi, null);
      }
      if(fireLifecycleEvent)
      {
        PlugInLifecycleManager.Factory.getInstance().fireEvent(plugIn, PlugInLifecycleListener.PlugInLifecycleEvent.Available);
      }
    }
    catch (VirtualSystemException vse)
    {
      throw new PersistenceException(_bundle.getString("plugin.unset.context", plugIn.getUniqueHandle()), vse);
    }
  }

  public void setPluginToolEnabledState(Id id, boolean isDefaultOn) throws PersistenceException
  {
    VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
    PlugIn plugIn = getPlugIn(id, vi);
    
    if (plugIn.getStatus() != PlugIn.Status.AVAILABLE)
    {
      return;
    }
    
    ToolSettingsManager toolManager = ToolSettingsManagerFactory.getInstance();
    List<ToolSettings> pluginToolSettings = toolManager.loadAllPluginToolSettings(plugIn.getId());
    
    for (ToolSettings toolSetting : pluginToolSettings)
    {
      // Do not modify system tool settings
      if (toolSetting.getType() == ToolSettings.Type.System)
        continue;
      
      ToolSettings.Availability toolAvailability = (isDefaultOn) ? 
          ToolSettings.Availability.DefaultOn : ToolSettings.Availability.DefaultOff;
      
      try
      {
        toolManager.saveToolSettings(toolSetting.getType(), toolSetting.getIdentifier(), toolAvailability, null, null);
      }
      catch (ToolSettingsException e)
      {
        String msg = "Unable to change tool enabled state for Building Block %s";
        throw new PersistenceException(String.format(msg, plugIn.getUniqueHandle()), e);
      }
    }
  }
  
  public boolean hasDisabledAndNoModuleGroupModules(Id pluginId) throws PersistenceException
  {
    VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
    PlugIn plugIn = getPlugIn(pluginId, vi);
    try
    {
      return PlugInDbLoader.Default.getInstance().hasDisabledModulesWithNoModuleGroupAssociations(plugIn.getId());
    }
    catch (VirtualSystemException vse)
    {
      throw new PersistenceException(_bundle.getString("plugin.unset.context", plugIn.getUniqueHandle()), vse);
    }
  }

  public void deactivatePlugIn(Id id) throws PersistenceException
  {
    VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
    PlugIn plugIn = getPlugIn(id, vi);
    try
    {
      PlugInLifecycleManager.Factory.getInstance().fireEvent(plugIn, PlugInLifecycleListener.PlugInLifecycleEvent.Inactive);
      setPlugInAvailable(plugIn, PlugIn.Status.INACTIVE, vi, null);
    }
    catch (VirtualSystemException vse)
    {
      throw new PersistenceException(_bundle.getString("plugin.unset.context", plugIn.getUniqueHandle()), vse);
    }
  }

  /**
   * Does nothing.
   * @deprecated
   */
  @Deprecated
  public void setDefaultOnState(Id id, PlugIn.DefaultOn newDefaultOn)
      throws PersistenceException, ValidationException
  {
    
  }

  public void registerModule(Module module, Connection conn) throws PersistenceException
  {
    try
    {
      ModuleDbPersister.Default.getInstance().persist(module, conn);
      module.getPortalExtraInfo().setModuleId(module.getId());
      PortalExtraInfoDbPersister.Default.getInstance().persist(module.getPortalExtraInfo(), conn);
    }
    catch (Exception e)
    {
      throw new PersistenceException(e.getMessage(), e);
    }
  }

  void invalidateCaches(PlugIn plugIn)
  {
    invalidateCaches(PersistenceServiceFactory.getInstance().getDbPersistenceManager(),    
        BundleManagerFactory.getInstance().getPluginBundle(plugIn.getId()), BundleCacheFactory.getInstance());
  }
  
  void invalidateCaches(BbPersistenceManager pm, BbResourceBundle bundle, BundleCache cache)
  {
    // When skipping is set, nothing is refreshed, including the context path cache.
    if (_skipCacheInvalidation)
    {
      return;
    }

    try
    {
      // The finally block makes sure the plugin loader or the cache entry and the bundle cache are
      // refreshed even if an earlier refresh throws.
      try 
      {
        // Invalidate the relevant caches
        _contextPathCache.clear();
        pm.refreshLoader("NavigationItemDbLoader");
        pm.refreshLoader("CourseNavigationApplicationDbLoader");
        pm.refreshLoader("NavigationApplicationDbLoader");
        pm.refreshLoader("ModuleDbLoader");
        pm.refreshLoader("ModuleTypeDbLoader");
        pm.refreshLoader("TabDbLoader");
        pm.refreshLoader("TabLinkDbLoader");
        pm.refreshLoader("SponsorshipDbLoader");
        pm.refreshLoader("PaletteItemDbLoader");
        CourseMapCache.getInstance().flushAllCourseMapData();
        NavigationCache.getInstance().flushAllCourseNavApps();
        NavigationCache.getInstance().flushAllCourseNavItems();
        pm.refreshLoader("CourseDbLoader");
      }
      finally 
      {
        if (_deployPlugins)
        {
          pm.refreshLoader("PlugInDbLoader");
        }
        else
        {
          // We are not deploying plugins on this node, so refresh the VI cache
          reInit();
        }
        
        cache.flushBundleByLocale(bundle.getLocale().getLocale(), bundle.getBundleName());
        ReflectionUtil.flushCache();
      }
    }
    catch (Exception e)
    {
      _log.logWarning(_bundle.getString("install.error.update.cache"), e);
    }
  }

  private void deploySharedLibraries(PlugIn plugIn, VirtualInstallation vi)
      throws IOException
  {
    final File pluginLibDir = new File(getWebAppLocation(plugIn, vi), "WEB-INF/lib");
    File sharedLibDir = new File(_pathToRoot, "libs");

    for (MavenArtifactDependency library : plugIn.getManifest().getLibraryDependencies())
    {
      String filename = library.getArtifactId() + "-" + library.getVersion() + ".jar";
      final File destination = new File(pluginLibDir, filename);

      // A library already present by this name is not linked again.
      if (destination.exists() && destination.isFile())
        continue; // shared library already exists

      final File source = new File(sharedLibDir, filename);

      if (source.exists() && source.isFile())
      {
        try
        {
          // Link the shared library into the webapp/WEB-INF/lib directory
          AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
          {
            @Override
            public Object run() throws IOException
            {
              // A link is made only when the destination is not already the same file.
              if (!FileUtilEx.isSameFile(source, destination, true))
              {
                FileUtilEx.createLink(source, destination);
              }
              return null;
            }
          });
        }
        catch (PrivilegedActionException e)
        {
          throw (IOException)e.getException();
        } 
      }
      else
      {
        // A missing shared jar stops processing of the remaining libraries for this plugin.
        throw new FileNotFoundException("Shared library does not exist: " + source);
      }
    }
  }

  public void cachePlugin(File cacheDir, String uniqueHandle, File zipLocation, boolean ignoreErrors) 
    throws IOException
  {
    File cachedPluginDir = new File(cacheDir, uniqueHandle);
    FileUtilEx.renameToProperCase(cachedPluginDir);
    File cachedWebAppDir = getWebAppLocation(cachedPluginDir);
    PackageInstaller.expandPlugInToDir(zipLocation, cachedWebAppDir, ignoreErrors);
    saveChecksum(uniqueHandle, zipLocation, cachedPluginDir);
  }
  
  /**
   * Saves a checksum of the specified plugin war file into the plugin directory.
   * @param uniqueHandle
   * @param plugInWar
   * @param plugInDir
   * @throws IOException
   */
  void saveChecksum(String uniqueHandle, File plugInWar, File plugInDir) throws IOException
  {
    String checksum = FileUtilEx.checksum(plugInWar);
    File checksumFile = getChecksumFile(plugInDir, uniqueHandle);
    FileUtil.writeStringToFile(checksum, checksumFile);
  }

  /**
   * Compares the checksum saved in the shared plugin directory with
   * the checksum saved in the cached plugin directory. If a checksum is
   * missing or the values don't match, the WAR file (or a legacy
   * deployment) is copied into the cache location and the checksums
   * are updated.
   * @param plugIn
   * @param vi
   * @param runningWithNewerDatabase
   * @return true if the cached plugin directory was refreshed
   * @throws IOException
   */
  private boolean cachePlugInDir(PlugIn plugIn, VirtualInstallation vi, boolean runningWithNewerDatabase) throws IOException
  {
    if (!isPlugInCachingEnabled())
    {
      return false;
    }
    
    // Setup data
    File sharedChecksumFile = new File(getSharedPlugInDir(plugIn, vi), plugIn.getUniqueHandle() + ".md5");
    File cachedChecksumFile = new File(getPlugInDir(plugIn, vi), plugIn.getUniqueHandle() + ".md5");
      
    String sharedChecksum = sharedChecksumFile.canRead() ? 
        FileUtil.readStringFromFile(sharedChecksumFile) : null;
    String cachedChecksum = cachedChecksumFile.canRead() ? 
          FileUtil.readStringFromFile(cachedChecksumFile) : null;

    // A missing checksum on either side counts as a mismatch and forces a refresh.
    if (sharedChecksum == null || cachedChecksum == null || !sharedChecksum.equals(cachedChecksum))
    {
      // With a newer database and both checksums present but different, the cached copy is kept
      // rather than replaced with the shared package.
      if (runningWithNewerDatabase && sharedChecksum != null && cachedChecksum != null) {
        _log.logWarning("Plugin " + plugIn.getUniqueHandle() + " will continue to use the cached local version");
        return false;
      }
      File warFile = getWarFile(plugIn, vi);
      if (warFile.canRead())
      {
        PackageInstaller.expandPlugInToDir(warFile, 
            getWebAppLocation(plugIn, vi), false);
        //now update the current checksum values
        String checksum = FileUtilEx.checksum(warFile);
        FileUtil.writeStringToFile(checksum, sharedChecksumFile);
        FileUtil.writeStringToFile(checksum, cachedChecksumFile);
      }
      else
      { 
        File sharedDeployment = new File(warFile.getParentFile(), DEFAULT_B2_DEPLOY_DIR);
        File legacyDeployment = new File(warFile.getParentFile(), LEGACY_B2_DEPLOY_DIR);
        if (sharedDeployment.exists())
        {
          // Move the shared deployment to the legacy location
          sharedDeployment.renameTo(legacyDeployment);
        }
        if (legacyDeployment.exists())
        {
          File webAppDir = getWebAppLocation(plugIn, vi);
          FileUtil.delete(webAppDir);
          FileUtil.copyDirectory(legacyDeployment, webAppDir);
          try
          {
            if (sharedChecksum != null)
            {
              FileUtil.copyFile(sharedChecksumFile, cachedChecksumFile);
            }
            else
            {
              // No checksum yet: zip the legacy deployment and use the checksum of the zip
              Map<String,File> filesToZip = Maps.newHashMap();
              filesToZip.put(LEGACY_B2_DEPLOY_DIR, legacyDeployment);
              FileSystemService fs = FileSystemServiceFactory.getInstance();
              File tempDir = fs.getUniqueLocalTempDirectory();
              File zipFile = new File(tempDir, plugIn.getUniqueHandle() + ".zip");
              ZipUtil.Default.zipFiles(zipFile, filesToZip);
            
              // Save checksum
              String checksum = FileUtilEx.checksum(zipFile);
              FileUtil.writeStringToFile(checksum, sharedChecksumFile);
              FileUtil.writeStringToFile(checksum, cachedChecksumFile);
            }
          }
          catch (Exception e)
          {
            LogServiceFactory.getInstance().logError("Failed to create checksum on legacy plugin deployment.", e);
          }
        }
        else
        {
          // If the plugin war file is not available, then it must be uploaded at later time
          _log.logWarning("Plugin " + plugIn.getUniqueHandle() + 
              " not cached.  No package file found.  Caching will happen later." +
              "checksum");
        }
      }
      // This returns true even when nothing could be copied because no package was found.
      return true;
    }
    return false;
  }

  File getWebAppLocation(PlugIn plugIn, VirtualInstallation vi)
  {
    return getWebAppLocation(getPlugInDir(plugIn, vi));
  }

  File getWebAppLocation(File pluginDir)
  {
    return new File(pluginDir, "webapp");
  }

  File getSharedWebAppLocation(PlugIn plugIn, VirtualInstallation vi)
  {
    return getWebAppLocation(getSharedPlugInDir(plugIn, vi));
  }
  
  File getWarFile(PlugIn plugIn, VirtualInstallation vi)
  {
    // The WAR file is located at the shared plugin directory
    return getWarFile(getSharedPlugInDir(plugIn, vi), plugIn);
  }

  File getWarFile(File pluginDir, PlugIn plugIn)
  {
    return new File(pluginDir, String.format("%s.war", plugIn.getUniqueHandle()));
  }

  File getChecksumFile(File pluginDir, String uniqueHandle)
  {
    return new File(pluginDir, uniqueHandle + ".md5");
  }

  File getPlugInDir(PlugIn plugIn, VirtualInstallation vi)
  {
    return new File(getPlugInsDirectory(vi), plugIn.getUniqueHandle());
  }

  File getSharedPlugInDir(PlugIn plugIn, VirtualInstallation vi)
  {
    return new File(getSharedPlugInsDirectory(vi), plugIn.getUniqueHandle());
  }

  public File getSharedPlugInDir(PlugIn plugIn)
  {
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      return getSharedPlugInDir(plugIn, vi);
    }
    catch (Exception e)
    {
      String msg = String.format("Error getting plugin dir for %s", plugIn.getUniqueHandle());
      _log.logError(msg, e);
      throw new RuntimeException(msg, e);
    }
  }
  
  public File getPlugInDir(PlugIn plugIn)
  {
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      return getPlugInDir(plugIn, vi);
    }
    catch (Exception e)
    {
      String msg = String.format("Error getting plugin dir for %s", plugIn.getUniqueHandle());
      _log.logError(msg, e);
      throw new RuntimeException(msg, e);
    }
  }

  public File getWorkingDir(PlugIn plugIn)
  {
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      return getWebAppLocation(plugIn, vi);
    }
    catch (Exception e)
    {
      String msg = String.format("Error getting working dir for %s", plugIn.getUniqueHandle());
      _log.logError(msg, e);
      throw new RuntimeException(msg, e);
    }
  }

  public File getSharedPlugInsDirectory(VirtualInstallation vi)
  {
    try
    {
      return new File(_fileSvc.getVIDataDirectory(vi), "plugins");
    }
    catch (Exception e)
    {
      _log.logError(e.getMessage(), e);
      throw new RuntimeException(e);
    }
  }

  public File getPlugInsDirectory(VirtualInstallation vi)
  {
    if (isPlugInCachingEnabled())
    {
      return new File(_pathToCacheRoot, "plugins");
    }
    return getSharedPlugInsDirectory(vi);
  }

  /**
   * Return a set of generic permissions that are required by all plugins
   * 
   * @param vi The VirtualInstallation for this Permission Set
   * @param plugIn The plugin
   * @return The collection of all default permissions that plugins should have
   */
  private Permissions getDefaultPermissions(VirtualInstallation vi, PlugIn plugIn)
  {
    Permissions perms = new Permissions();

    // Read access for jsps, shared resources, and other webapps
    try
    {
      perms.add(new FilePermission(_pathToRoot.getCanonicalPath(), "read"));
      perms.add(new FilePermission(_pathToRoot.getCanonicalPath() + File.separator + "-", "read"));
      
      if (isPlugInCachingEnabled())
      {
        perms.add(new FilePermission(_pathToCacheRoot.getCanonicalPath(), "read"));
        perms.add(new FilePermission(_pathToCacheRoot.getCanonicalPath() + File.separator + "-", "read"));
      }

      // Access to plugin's working directory
      File workingDir = _adapter.getWorkingDir(getUniqueHandle(plugIn, vi));
      perms.add(new FilePermission(workingDir.getCanonicalPath() + File.separator + "-", "read,write"));
    }
    catch (IOException e)
    {
      _log.logError("Unable to grant file system permission for " + getUniqueHandle(plugIn, vi), e);
    }

    // Add permissions for absolute path
    perms.add(new FilePermission(_pathToSharedRoot.getAbsolutePath(), "read"));
    perms.add(new FilePermission(_pathToSharedRoot.getAbsolutePath() + File.separator + "-", "read"));    
    
    File taglibsDir = new File(_pathToRoot, "webapps" + File.separator + "taglibs" + File.separator + "-");
    perms.add(new FilePermission(taglibsDir.getAbsolutePath(), "read"));
    File taglibsRoot = new File(_pathToRoot, "webapps" + File.separator + "taglibs");
    perms.add(new FilePermission(taglibsRoot.getAbsolutePath(), "read"));

    // Read and write to self and descendants
    File plugInRoot = getPlugInDir(plugIn, vi);
    perms.add(new FilePermission(plugInRoot.getAbsolutePath(), "read"));
    perms.add(new FilePermission(plugInRoot.getAbsolutePath() + File.separator + "-", "read,write,delete"));

    // Access to Content System
    perms.add(new PlugInDocumentPermission(plugIn.getVendorId(), plugIn.getHandle()));

    // Add permissions for shared plugins directory
    if (isPlugInCachingEnabled())
    {
      File sharedPlugInRoot = getSharedPlugInDir(plugIn, vi);
      perms.add(new FilePermission(sharedPlugInRoot.getAbsolutePath(), "read"));
      perms.add(new FilePermission(sharedPlugInRoot.getAbsolutePath() + File.separator + "-", "read,write,delete"));
    }
    
    // Read and write to content directory
    try
    {
      File contentRoot = new File(_fileSvc.getVIDataDirectory(vi), "courses");
      perms.add(new FilePermission(contentRoot.getAbsolutePath() + File.separator + "-", "read,write"));
    }
    catch (Exception e)
    {
      _log.logError("init.no.vi.root", e);
    }

    // Socket grants from the database host may be folded into a wildcard grant later by
    // checkWildCardSocketPermission.
    perms.add(new RuntimePermission("accessClassInPackage.*"));
    
    // Needed to access private/protected fields
    perms.add(new RuntimePermission("accessDeclaredMembers"));

    // Connect to the database host
    perms.add(new SocketPermission(vi.getDbHost(), "connect"));

    // Allow setting the JAXB datatype converter
    perms.add(new JAXBPermission("setDatatypeConverter"));

    // Read access to all system properties
    perms.add(new PropertyPermission("*", "read"));

    return perms;
  }

  /**
   * Combine permissions from two sets into one
   * 
   * @param destPerms Set that receives additional permissions
   * @param sourcePerms
   */
  private void mergePermissions(Permissions destPerms, Permissions sourcePerms)
  {
    Enumeration<Permission> permsList = sourcePerms.elements();
    while (permsList.hasMoreElements())
    {
      destPerms.add(permsList.nextElement());
    }
  }

  /**
   * Check if there has been wildcard Socket permission given to the plugin, if yes, then eliminate
   * the socket permissions it already covers.
   * 
   * @param perms permissions of the plugin
   * @return the processed permission set
   */
  Permissions checkWildCardSocketPermission(Permissions perms)
  {
    Permission wildcardPerm = getWildCardSocketPermission(perms);
    if (wildcardPerm != null)
    {
      return eliminateDefaultPermission(perms, wildcardPerm.getActions());
    }
    return perms;
  }

  /**
   * Return wildcard permission, if any
   * 
   * @param perms permission set
   * @return the wildcarded socket permission
   */
  private Permission getWildCardSocketPermission(Permissions perms)
  {
    Enumeration<Permission> permsList = perms.elements();
    while (permsList.hasMoreElements())
    {
      Permission perm = permsList.nextElement();
      if (isWildcardSocketPermission(perm))
      {
        return perm;
      }
    }
    return null;
  }

  /**
   * Return true for socket perm connect to '*'
   * 
   * @param perm testing permission
   * @return true if the permission is wildcarded socket permission
   */
  private boolean isWildcardSocketPermission(Permission perm)
  {
    if (perm instanceof java.net.SocketPermission)
    {
      if ("*".equals(perm.getName()) && perm.getActions().contains("connect"))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Loop over all the permissions and discard socket permissions whose actions are covered by
   * the given actions, keeping a single wildcard socket permission
   * 
   * @param destPerms set of parent permission
   * @param mainPermActions the actions associated with the socket permission
   * @return the processed permissions
   */
  private Permissions eliminateDefaultPermission(Permissions destPerms, String mainPermActions)
  {
    Enumeration<Permission> destPermsList = destPerms.elements();
    Permissions result = new Permissions();
    while (destPermsList.hasMoreElements())
    {
      Permission perm = destPermsList.nextElement();
      if (perm instanceof java.net.SocketPermission
          && checkActionsContainedInParentActions(mainPermActions, perm.getActions()))
      {
        // Of the socket permissions covered by the wildcard's actions, only the first one named
        // "*" is kept; narrower host grants with the same actions are dropped.
        if ("*".equals(perm.getName()) && getWildCardSocketPermission(result) == null)
        {
          result.add(perm);
        }
      }
      else
      {
        result.add(perm);
      }
    }
    return result;
  }

  /**
   * If parent actions (say 'A1,A2'), then the action that is being checked must be contained within
   * the parent i.e. test actions=A1 returns true
   * 
   * @param parentActions the possible actions that might contain the test actions
   * @param testActions the actions being tested
   * @return true if the test actions are included within the parent actions, false otherwise
   */
  private boolean checkActionsContainedInParentActions(String parentActions, String testActions)
  {
    boolean found = false;
    boolean allfound = true;
    // Actions are split on commas and trimmed, so "connect, resolve" and "connect,resolve" compare
    // the same.
    String[] parentActionArray = parentActions.split(",");
    String[] testActionArray = testActions.split(",");
    for (int i = 0; i < testActionArray.length; i++)
    {
      for (int j = 0; j < parentActionArray.length; j++)
      {
        if (testActionArray[i].trim().equals(parentActionArray[j].trim()))
        {
          found = true;
          break;
        }

      }
      // Once any test action is missing from the parent, the result stays false. For example,
      // parent "connect,resolve" and test "connect,accept" give false.
      allfound = allfound && found;
      if (!allfound)
      {
        break;
      }
      found = false;
    }
    return allfound;
  }

  /**
   * Returns a permissions object for the plugin local temp dir
   * It gives specific all permissions: read, write, delete
   * 
   * @param plugIn
   * @return the permissions for the temp dir
   */
  private Permissions getPermissionsForLocalTempDir(PlugIn plugIn)
  {
    Permissions permissions = new Permissions();

    try
    {
      File plugInTmpDir = this._fileSvc.getLocalTempDirectory(plugIn);
      String absPath = plugInTmpDir.getAbsolutePath();
      permissions.add(new FilePermission(absPath, "read"));
      permissions.add(new FilePermission(absPath + File.separator + "-", "read,write,delete"));
    }
    catch (FileSystemException e)
    {
      LogServiceFactory.getInstance().logError("Either could not obtain local temp dir for plugin '" + plugIn.getName()
          + "' or could not grant the plugin some or all of read/write/delete " + "access permissions to the temp dir.", e);
    }

    return permissions;
  }
  
  /**
   * Builds the permissions of the plugin from its requested permissions
   * and the default permissions.
   * @param plugIn The plugin (either existing, or during install)
   * @param vi The VI with which this plugin will be associated
   */
  private Permissions buildPermissions(PlugIn plugIn, VirtualInstallation vi)
  {
    String permDef = plugIn.getPermissionXml();
 
    List<PluginPermissionDef> permDefs =
      PermissionParser.parsePermissions(permDef, plugIn.getUniqueHandle());
    
    Permissions perms =
      PermissionParser.toPermissions(permDefs, true,
                                     new SignedPluginPermissionValidator(plugIn));
    
    PersistPermission createContent = new PersistPermission("content", "create");
    // These action strings have a leading space, unlike "create".
    PersistPermission modifyContent = new PersistPermission("content", " modify");
    PersistPermission deleteContent = new PersistPermission("content", " delete");

    // Get standard permissions
    Permissions defaultPerms = getDefaultPermissions(vi, plugIn);

    // Merge plugin-requested perms with defaults
    mergePermissions(defaultPerms, perms);
    
    StringBuilder fileActions = new StringBuilder();
    boolean grantContentFilePerm = false;
    
    // This is tested against the plugin-requested set only, not the merged defaults; each implied
    // action adds one file action, so create plus delete gives "read,delete".
    if (perms.implies(createContent))
    {
      grantContentFilePerm = true;
      fileActions.append("read");
    }
    if (perms.implies(modifyContent))
    {
      grantContentFilePerm = true;
      if (fileActions.length() > 0)fileActions.append(",");
      fileActions.append("write");
    }
    if (perms.implies(deleteContent))
    {
      grantContentFilePerm = true;
      if (fileActions.length() > 0)fileActions.append(",");
      fileActions.append("delete");
    }
    
    if (grantContentFilePerm)
    {
      try
      {
        String name = _fileSvc.getVIDataDirectory().getAbsolutePath() +
                                  File.separator + "courses" + File.separator + "-";
        FilePermission filePerm = new FilePermission(name, fileActions.toString());
        defaultPerms.add(filePerm);
      }
      catch (Exception e)
      {
        _log.logError("Unable to grant file system permission for " + plugIn.getName(), e);
      }
    }

    // The plugin object stores only the permissions it requested itself, not the defaults, the
    // content file grant or the temp directory grant.
    plugIn.setPermissions(perms);
    
    //merge permissions in plugin's temp dir with defaultPerms
    mergePermissions(defaultPerms, getPermissionsForLocalTempDir(plugIn));

    // The wildcard cleanup runs after every merge, so default and temp directory socket grants are
    // covered by it too.
    Permissions finalPermissions = checkWildCardSocketPermission(defaultPerms);
    
    return this.eliminateDuplicatedPermissions(finalPermissions);
  }
  
  @VisibleForTesting
  Permissions eliminateDuplicatedPermissions(Permissions perms)
  {
    Permissions result = new Permissions();
    List<Permission> allPerms = new ArrayList<>();
    
    Enumeration<Permission> itr = perms.elements();
    while(itr.hasMoreElements())
    {
      allPerms.add(itr.nextElement());
    }
    
    // This compares every pair, so the cost is quadratic in the number of permissions.
    for (int i = 0; i < allPerms.size(); i++)
    {
      Permission perm = allPerms.get(i);
      boolean duplicated = false;
      for (int j = 0; j < allPerms.size(); j++)
      {
        if (i == j)
          continue;
        
        Permission tempPerm = allPerms.get(j);
        
        // When two permissions imply each other, only the one with the higher index is kept, so
        // exactly one of each equal group survives. For entries 0 and 2 that are equal, entry 0 is
        // dropped when j is 2, and entry 2 is kept.
        if (tempPerm.implies(perm) && perm.implies(tempPerm))
        {
          if(i < j)
          {
            duplicated = true;
            break;
          }
        }
        else if (tempPerm.implies(perm))
        {
          duplicated = true;
          break;
        }
      }
      
      if(!duplicated)
      {
          result.add(perm);
      }
    }
    
    return result;
  }

  protected void checkDeployAction(PlugIn plugIn, PlugIn.Status oldStatus, VirtualInstallation vi, List<PlugIn> dependencies)
  {
    if (!_deployPlugins)
    {
      return;
    }

    if (null == plugIn)
    {
      throw new IllegalArgumentException(_bundle.getString("plugin.error.null.arguement"));
    }

    PlugIn.Status newStatus = plugIn.getStatus();

    // Moving to inactive or corrupt undeploys only if the plugin was previously deployed, meaning
    // available or unavailable.
    if (newStatus == PlugIn.Status.INACTIVE || newStatus == PlugIn.Status.CORRUPT)
    {
      if (oldStatus == PlugIn.Status.AVAILABLE || oldStatus == PlugIn.Status.UNAVAILABLE)
      {
        _deployer.undeploy(plugIn, vi);
      }
    }
    else if (oldStatus == PlugIn.Status.INACTIVE || oldStatus == PlugIn.Status.CORRUPT)
    {
      if (newStatus == PlugIn.Status.AVAILABLE || newStatus == PlugIn.Status.UNAVAILABLE)
      {
        // Plugin became active
        _deployer.deploy(plugIn, vi, dependencies);
      }
    }
    else if (oldStatus == PlugIn.Status.UNAVAILABLE && newStatus == PlugIn.Status.AVAILABLE)
    {
      // Plugin was enabled
      _deployer.makeAvailable(plugIn, vi);
    }
    else if (oldStatus == PlugIn.Status.AVAILABLE && newStatus == PlugIn.Status.UNAVAILABLE)
    {
      // Plugin was disabled
      _deployer.makeUnavailable(plugIn, vi);
    }
  }

  /**
   * Builds the PluginManifest by doing some initial processing of the value tags in the plugin.
   * 
   * <pre>
   * -- For signed plugins: the context path and whether the plugin is mandatory.
   * -- Library and plugin dependencies, provided packages and schema and bean introspection settings.
   * </pre>
   * @param plugin the plugin
   * @param pinElement plugin {@link Element} of the manifest
   * @param versionFromFile 
   * @throws VersionException if the dependency versions specified is invalid.
   */
  PlugInManifest processPlugInManifest(PlugIn plugin, Element pinElement, Version versionFromFile)
      throws VersionException
  {
    PlugInManifest manifest = new PlugInManifest();

    if (null != plugin.isSigned()
        && plugin.isSigned())
    {
      String path = XmlUtil.getValueElementValue(pinElement, "context-path");
      if (StringUtil.notEmpty(path))
      {
        manifest.setContextPath(path);
      }

      String mandatoryStr = XmlUtil.getValueElementValue(pinElement, "mandatory");
      manifest.setMandatory(XmlUtil.parseBoolean(mandatoryStr, false));
    }

    // version requirements
    Element requiresElem = XmlUtil.getFirstNamedElement(pinElement, "requires");
    if (null != requiresElem)
    {
      // library versions
      Element librariesElem = XmlUtil.getFirstNamedElement(requiresElem, "library-versions");
      if (null != librariesElem)
      {
        readLibraryVersions(librariesElem, manifest);
      }

      // plugin versions
      Element versionsElem = XmlUtil.getFirstNamedElement(requiresElem, "plugin-versions");
      if (null != versionsElem)
      {
        // throws a VersionException when the specified dependency versions is invalid.
        readPluginVersions(versionsElem, manifest);
      }

      if (versionFromFile != null)
      {
       // read learn versions
        PackageDef pkg = new PackageDef();
        PackageInstaller.readLearnVersions(requiresElem, pkg);
        Version max = pkg.getMaximumDesiredPlatformVersion();
        Version min = pkg.getRequiredPlatformVersion();
        // whether the running version lies within the plugin's range
        manifest.setValidForRunningVersion((max == null || max.greaterOrEqualTo(versionFromFile)) &&
            (min == null || versionFromFile.greaterOrEqualTo(min)));
      }
    }
    
    Element schemaDirsElem = XmlUtil.getFirstNamedElement(pinElement, "schema-dirs");
    if(schemaDirsElem != null)
    {
      NodeList nodes = schemaDirsElem.getElementsByTagName("schema-dir");

      manifest.setAssociatedSchema( (null != nodes && nodes.getLength() > 0) );
    }

    parseExportedPackages(pinElement, manifest);

    // Does the PlugIn require bean introspection
    Element beanIntrospectionElem = XmlUtil.getFirstNamedElement(pinElement, "requires-bean-introspection");
    if (null != beanIntrospectionElem)
    {
       //get the value element values
      String value = XmlUtil.getValueElementValue(beanIntrospectionElem);
      manifest.setRequiresBeanInfo(Boolean.valueOf(value));
    }

    return manifest;
  }

  private void parseExportedPackages(Element pinElem, PlugInManifest manifest)
  {
    Element providedPackagesElem = XmlUtil.getFirstNamedElement(pinElem, "provided-packages");
    if (null != providedPackagesElem)
    {
      String[] providedPackages = XmlUtil.getValueElementValues(providedPackagesElem, "provided-package");
      manifest.setProvidedPackages(Arrays.asList(providedPackages));
    }    
  }

  public List<PlugIn> getNonOptionalDependents(PlugIn plugin) throws DependencyException
  {
    return this._dependencyDelegate.getNonOptionalDependents(plugin);
  }

  public List<PlugIn> getDependentPlugins(PlugIn plugin) throws DependencyException
  {
    return this._dependencyDelegate.getDependentPlugins(plugin);
  }

  public List<PlugIn> getPluginDependencies(PlugIn plugin) throws DependencyException
  {
    return this._dependencyDelegate.getPluginDependencies(plugin);
  }

  public List<PlugIn> getDependencyGraphForPlugin(PlugIn plugin) throws DependencyException
  {
    return this._dependencyDelegate.getDependencyGraphForPlugin(plugin);
  }

  public List<PlugIn> getDependencyGraphForPlugin(String vendor, String handle, String version) throws DependencyException
  {
    return this._dependencyDelegate.getDependencyGraphForPlugin(vendor, handle, version);
  }

  /**
   * Reads the library-version xml tag
   * 
   * @param librariesElem <library-versions .../> tag
   * @param manifest Manifest object that houses the plugin Library versions as dependencies
   */
  private void readLibraryVersions(Element librariesElem, PlugInManifest manifest)
  {
    //get the elements
    NodeList nodeList = librariesElem.getElementsByTagName("library-version");

    // for each Library Version attributes
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      Element library = (Element)nodeList.item(i);
      String group = library.getAttribute("group");
      String name = library.getAttribute("name");
      String version = library.getAttribute("version");
      
      MavenArtifactDependency libraryDependency = new MavenArtifactDependency(group, name, version);
      manifest.getLibraryDependencies().add(libraryDependency);
    }
  }
  
  /**
   * 
   * Reads the plugin-version xml tag and converts them to the dependencies.
   * 
   * @param versionsElem The plugin version xml element in manifest file.
   * @param manifest manifest object
   * @throws VersionException The dependency version specified is invalid.
   */
  private void readPluginVersions(Element versionsElem, PlugInManifest manifest) throws VersionException
  {
    NodeList nodeList = versionsElem.getElementsByTagName("plugin-version");
    
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      Element plugin = (Element)nodeList.item(i);
      String vendor = plugin.getAttribute("vendor");
      String handle = plugin.getAttribute("handle");
      String min = plugin.getAttribute("min");
      String max = plugin.getAttribute("max");
      boolean optional = Boolean.parseBoolean(plugin.getAttribute("optional"));
      
      if (StringUtil.notEmpty(max))
      {
        Version minVersion = Version.getSemanticMin(min);
        Version maxVersion = Version.parse(max);
        // The minimum is compared only when a maximum is given; an empty maximum means no upper
        // bound.
        if (minVersion.compare(maxVersion) > 0)
        {
          String msg = "Invalid dependency version specified. Mininum dependency version %s " +
              "cannot be more than maximum dependency version %s for vendor %s and handle %s";
          throw new VersionException(String.format(msg, minVersion.toString(),
                                                       maxVersion.toString(),
                                                       vendor, handle));
        }
      }
      Dependency dep = new SimpleDependency(vendor, handle, Version.getSemanticMin(min), 
          StringUtil.isEmpty(max) ? null : Version.parse(max), optional);
      manifest.getDependencies().add(dep);
    }
  }
  
  
  /**
   * Reads the manifest file and creates a {@link PlugInManifest} object.
   * 
   * @param plugin
   * @param vi
   * @param uniqueHandle
   *
   * @return The PlugInManifest object that will become associated with the plugin
   */
  PlugInManifest loadManifest(PlugIn plugin, VirtualInstallation vi, String uniqueHandle, Version versionFromFile)
  {
    File webappDir = getWebAppLocation(plugin, vi);
    
    // if no web directory, then return an empty manifest
    if (null == webappDir || !webappDir.isDirectory() || !webappDir.exists())
    {
      return new PlugInManifest();
    }

    File manifestXml = new File(webappDir, "WEB-INF/bb-manifest.xml");
    if (!manifestXml.exists() && plugin.getStatus() == PlugIn.Status.CORRUPT)
    {
      // corrupt plugin without manifest: return an empty manifest
      return new PlugInManifest();
    }

    if (manifestXml.canRead())
    {
      try
      {
        Document doc = XmlUtil.createDocFromFile(manifestXml.getAbsolutePath());
        NodeList defList = doc.getElementsByTagName("plugin");
        // A file with zero or several plugin elements falls through to the error log and an empty
        // manifest.
        if (defList.getLength() == 1)
        {
          Element pinElement = (Element)defList.item(0);
          return processPlugInManifest(plugin, pinElement, versionFromFile);
        }
      }
      catch (IOException | VersionException | SAXException e)
      {
        String msg = String.format("Error processing manifest for plugin %s", uniqueHandle);
        // Parse and version errors are thrown, not logged, and stop the whole cache load for this
        // installation.
        throw new IllegalArgumentException(msg, e);
      }
    }

    String msg = "Invalid plugin manifest for plugin %s. (%s)";
    _log.logError(String.format(msg, uniqueHandle, manifestXml.getAbsolutePath()));
    return new PlugInManifest();
  }

  /**
   * Retrieves unique plugin handle. Unique plugin handle is a combination
   * of the plugin's unique handle and the virtual installation UID.
   * 
   * @param pin The {@link PlugIn} object
   * @param vi The {@link VirtualInstallation} object 
   * @return unique plugin handle
   */
  String getUniqueHandle(PlugIn pin, VirtualInstallation vi)
  {
    return String.format("%s-%s", pin.getUniqueHandle(), vi.getBbUid());
  }

  /**
   * @return The configured catalog URL, or the default catalog URL.
   */
  public static String getCatalogUrl()
  {
    try
    {
      return NavigationItemControl.createInstance("admin_plugin_download").getUrl();
    }
    catch (Exception e)
    {
      return DEFAULT_B2_CATALOG;
    }
  }

  public String getBundleName(Id plugInId)
  {
    return new StringBuilder(PLUGIN).append(plugInId.toExternalString()).toString();
  }

  public Id getPluginId(String bundleName)
  {
    // The extra one skips a separator after the prefix. getBundleName adds no separator, so its
    // output would lose the first character of the id here.
    String pluginIdStr = bundleName.substring(bundleName.indexOf(PlugInManager.PLUGIN) + PlugInManager.PLUGIN.length() + 1);
    try
    {
      return Id.generateId(PlugIn.DATA_TYPE, pluginIdStr);
    }
    catch (PersistenceException e) // should not happen
    {
      return null;
    }
  }

  /**
   * Retrieves a list of localized string bundle files. It checks the file at
   * "/webapp/WEB-INF/bundles/" as available bundles.
   * @param plugInId The plugin internal ID
   * @return a list of locales
   */
  public List<String> getPlugInLocales(Id plugInId)
  {
    List<String> locales = new ArrayList<String>();
    // get the pluginDir
    PlugIn plugIn = getPlugIn(plugInId);
    // A plugin without a default locale reports no locales, even if bundle files exist.
    if (StringUtil.isEmpty(plugIn.getDefaultLocale()))
      return locales;

    File bundleDir = new File(getPlugInDir(plugIn), "webapp/WEB-INF/bundles");
    if (!bundleDir.exists())
      return locales;

    List<File> fileArray = new ArrayList<File>();
    fileArray.addAll(Arrays.asList(bundleDir.listFiles()));
    for (File file : fileArray)
    {
      String fileName = file.getName();
      Matcher matcher = BB_MANIFEST_PROPERTIES.matcher(fileName);
      if (matcher.matches())
      {
        String localeName = matcher.group(1);
        locales.add(localeName);
      }
    }
    return locales;
  }

  public File getBundleFile(Id plugInId, BbLocale locale)
  {
    return getBundleFile(plugInId, locale, ConfigurationServiceFactory.getInstance(),
                         LocaleManagerFactory.getInstance());
  }

  File getBundleFile(Id plugInId, BbLocale locale, ConfigurationService configurationService, LocaleManager locMgr)
  {
    PlugIn plugIn = getPlugIn(plugInId);
    if ((null == plugIn) || (null == locale))
      return null;
    
    return getBundleFile(plugIn, locale, configurationService, locMgr);
  }

  /**
   * Retrieves the plugin bundle file by given locale. The {@link BbLocale}
   * could be Tier 1 language pack, or a customer locale. If no bundle exists
   * for it, the default locales configured on system or plugin manifest are tried.
   * 
   * @param plugIn The plugin object
   * @param locale The locale to retrieve plugin bundles
   * @param configurationService ConfigurationService
   * @param locMgr LocaleManager
   * @return the file for the given locale
   */
  File getBundleFile(PlugIn plugIn, BbLocale locale, ConfigurationService configurationService, LocaleManager locMgr)
  {
    File bundleDir = new File(getPlugInDir(plugIn), "webapp/WEB-INF/bundles");
    File systemLocaleDir = configurationService.getLocaleDir(locale);

    // Always check for the desired locale first
    File pluginBundle = getPluginBundle(bundleDir, locale.getLocale());
    if (pluginBundle.exists())
      return pluginBundle;

    // Check custom locales provided by users
    File customBundle = getCustomerBundle(plugIn, systemLocaleDir, locale.getLocale());
    if (customBundle.exists())
      return customBundle;

    // Look for a fallback for en_US_TEST like bb-manifest-en_US.properties
    Locale localeObj = locale.getLocaleObject();
    // A variant falls back to language and country, so en_US_TEST tries
    // bb-manifest-en_US.properties.
    if (null != localeObj)
    {
      String variant = localeObj.getVariant();
      if (StringUtil.notEmpty(variant))
      {
        Locale fallbackLocale = new Locale(localeObj.getLanguage(), localeObj.getCountry());
        File bundle = getPluginBundle(bundleDir, fallbackLocale.toString());
        if (bundle.exists())
        {
          if (_log.isDebugEnabled())
          {
            String msg = "Found fallback locale [%s] from provided variant [%s] for Plugin [%s] at: %s";
            // Use the unique handle when the plugin id is not a valid PkId
            String pluginId = Id.isValidPkId(plugIn.getId()) ? plugIn.getId().getExternalString() : plugIn.getUniqueHandle();
            _log.logDebug(String.format(msg, fallbackLocale, locale.getLocale(), pluginId, bundle));
          }
          return bundle;
        }
      }
    }

    // Check the default locale set for the VI
    File defaultBundle = getPluginBundle(bundleDir, locMgr.getDefaultLocale().getLocale());
    if (defaultBundle.exists())
      return defaultBundle;

    // Check the default locale set for the plugin
    File defaultPluginBundle = getPluginBundle(bundleDir, plugIn.getDefaultLocale());
    if (defaultPluginBundle.exists())
      return defaultPluginBundle;

    // No bundle exists, look for the "out of the box" bundle
    BbLocale systemDefLocale = locMgr.getLocale("en_US");
    File bundle = getPluginBundle(bundleDir, systemDefLocale.getLocale());
    if (bundle.exists())
      return bundle;

    // Null is returned only when no bundle is found, not even en_US.
    return null;
  }

  public File getJsDir(PlugIn plugIn)
  {
    File plugInDir = getPlugInDir(Preconditions.checkNotNull(plugIn));
    return new File(plugInDir, PLUGIN_SYS_DEFAULT_JAVASCRIPT_DIR);
  }

  public String getJsPath(PlugIn plugIn)
  {
    return PlugInUtil.getUriStem(plugIn) + PLUGIN_SYS_DEFAULT_JAVASCRIPT_WEBAPP_SUB_PATH;
  }

  public File getCssDir(PlugIn plugIn)
  {
    File plugInDir = getPlugInDir(Preconditions.checkNotNull(plugIn));
    return new File(plugInDir, PLUGIN_SYS_DEFAULT_THEME_DIR);
  }

  public String getCssPath(PlugIn plugIn)
  {
    return PlugInUtil.getUriStem(plugIn) + PLUGIN_SYS_DEFAULT_THEME_WEBAPP_SUB_PATH;
  }

  public File getThemeArtifactsDir(PlugIn plugIn, Theme theme) throws IOException
  {
    return getThemeArtifactsDir(plugIn, theme, ThemeManagerFactory.getInstance());
  }

  File getThemeArtifactsDir(PlugIn plugIn, Theme theme, ThemeManager themeManager) throws IOException
  {
    // If default theme, we want the plugin CSS artifacts directory
    if (theme.getIsDefault())
    {
      return new File(getCssDir(plugIn), theme.getExtRef()); 
    }
    
    // If not default theme, we want the custom theme directory for the plugin artifacts
    File customThemePluginsDir = themeManager.getCustomThemePluginsDir(theme);
    return new File(customThemePluginsDir, plugIn.getUniqueHandle());  
  }

  public String getThemeArtifactsPath(PlugIn plugIn, Theme theme)
  {
    // If default theme, we want the plugin CSS artifacts path
    if (theme.getIsDefault())
    {
      return getCssPath(plugIn) + theme.getExtRef() + "/";
    }
    
    // If not default theme, we want the custom theme path for the plugin artifacts
    return theme.getBaseLocation() + "/plugins/" + plugIn.getUniqueHandle() + "/";  
  }

  /**
   * Retrieves the plugin bundle file for the given locale.
   *
   * @param bundleDir the plugin bundle directory which contains bundle files
   * @param locale    the desired locale
   * @return the plugin bundle file
   */
  File getPluginBundle(File bundleDir, String locale)
  {
    return new File(bundleDir, "bb-manifest-" + locale + ".properties");
  }

  /**
   * Retrieves the customer bundle file for the given locale.
   *
   * @param plugIn          The plugin object
   * @param systemLocaleDir the full path of the (cached) custom locale location
   * @param locale          the desired locale
   * @return the custom bundle file
   */
  File getCustomerBundle(PlugIn plugIn, File systemLocaleDir, String locale)
  {
    return new File(systemLocaleDir, new StringBuilder(locale).append("/plugins/")
        .append(plugIn.getVendorId()).append("-").append(plugIn.getHandle()).append(".properties").toString());
  }

  public void verifyDependencies(PlugIn plugin) throws DependencyException
  {
    Set<PlugIn> plugins = new HashSet<PlugIn>(getPlugIns());
    // Removing first makes the given instance replace an equal one already in the set, since add
    // would keep the old one.
    plugins.remove(plugin);
    plugins.add(plugin);

    new SimpleDependencySorter<PlugIn>().sort(plugins);
  }

  public void verifyDependencies() throws DependencyException
  {
    Set<PlugIn> plugins = new HashSet<PlugIn>(getPlugIns());

    new SimpleDependencySorter<PlugIn>().sort(plugins);
  }

  /**
   * Virtual Installation cache container
   *
   */
  static class ViCacheEntry
  {
    /**
     * The new hash is non-null only while initVICache is rebuilding this entry.
     */
    ConcurrentHashMap<String, PlugIn> _newPlugInHash = null;
    Map<String, PlugIn>               _hashPlugIns   = new ConcurrentHashMap<String, PlugIn>(16, 0.9f, 1);
    List<PlugIn>                      _alPlugIns     = new ArrayList<PlugIn>();
    List<ContentHandler>              _alContentHandlers = new ArrayList<ContentHandler>();
    Version                           _platformVersion = PlugInManager.DEFAULT_SYSTEM_VERSION;
    Version                           _contentSystemVersion = null;
  }
  
  public void setSkipCacheInvalidation(boolean skip)
  {
    this._skipCacheInvalidation = skip;
  }

}
