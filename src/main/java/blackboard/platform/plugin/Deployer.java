/*
 * Deploys and removes plug-in webapps in the servlet container through the ContainerAdapter taken
 * from the PlugInManager. deploy works out the webapp location, context path, dependency paths and
 * provided packages, then registers the webapp. For extension plug-ins whose status is AVAILABLE,
 * it also registers the web extensions parsed from the modules directory and the manifest's
 * definition elements. makeAvailable and makeUnavailable toggle only those extensions, while
 * undeploy flushes caches, removes extensions before the webapp and deletes the local temp
 * directory. Registration and removal errors are caught and logged rather than propagated.
 */
package blackboard.platform.plugin;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.extension.source.ModuleXmlParser;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.ContainerAdapter;
import blackboard.platform.servlet.NullContainerAdapter;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.singleton.SerialSingletonOperation;
import blackboard.util.singleton.SingletonManager;
import blackboard.xml.XmlUtil;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class Deployer
{
  private PlugInManager _pinMgr;
  private ContainerAdapter _adapter;
  private LogService _logSvc;
  /**
   * Handed to the adapter only when it is a NullContainerAdapter, just before extensions are
   * registered; false unless setIgnoreMissing is called.
   */
  private boolean _ignoreMissing = false;

  Deployer(PlugInManager pinMgr, LogService log)
  {
    _pinMgr = pinMgr;
    // The adapter is read once here, and every registration and removal below goes through this
    // reference.
    _adapter = _pinMgr.getContainerAdapter();
    _logSvc = log;
  }


  public void setIgnoreMissing(boolean ignoreMissing)
  {
    _ignoreMissing = ignoreMissing;
  }


  /**
   * Builds the source info passed with the webapp registration of an extension plug-in, tying the
   * plug-in to its context path and webapp directory.
   */
  ExtensionSourceInfo createSourceInfo(PlugIn plugIn, String path, File webAppLocation)
  {
    return new ExtensionSourceInfo(plugIn, path, webAppLocation);
  }


  /**
   * dependencies must not be null, because getDependencyPaths rejects null with a
   * NullPointerException. Deploy types other than the two webapp types register nothing.
   */
  void deploy(PlugIn plugIn, VirtualInstallation vi, List<PlugIn> dependencies)
  {
    File webAppLocation = _pinMgr.getWebAppLocation(plugIn, vi);
    String path = getContextPath(plugIn, vi);

    List<String> dependencyPaths = getDependencyPaths(plugIn, dependencies, vi);

    PlugInManifest manifest = plugIn.getManifestWithName();    
    List<String> providedPackages;
    // Packages are exported only when the webapp has a WEB-INF/libext entry; otherwise the adapter
    // receives an empty list.
    if (providesExtendedLibraries(plugIn, vi))
    {
      providedPackages = manifest.getProvidedPackages();
    }
    else
    {
      providedPackages = Collections.emptyList();
    }

    if(plugIn.getDeployType() == PlugIn.DeployType.JAVA_WEBAPP)
    {
      registerWebApp(webAppLocation, path, null, dependencyPaths, providedPackages, manifest.isRequiresBeanInfo());
    }
    // If the plug-in has a web extension but is disabled/disconnected/unlicensed we still want to deploy the webapp, 
    // but we don't want to register the web extension.
    else if (plugIn.getDeployType() == PlugIn.DeployType.JAVA_EXT_WEBAPP)
    {
      ExtensionSourceInfo esi = createSourceInfo(plugIn, path, webAppLocation);
      registerWebApp(webAppLocation, path, esi, dependencyPaths, providedPackages, manifest.isRequiresBeanInfo());

      // The webapp above is registered whatever the status, but extensions only for AVAILABLE
      // plug-ins, and the signature is validated again on each deploy.
      if (PlugIn.Status.AVAILABLE.equals(plugIn.getStatus()))
      {
        boolean signed = new PlugInSignatureValidator().validate(_pinMgr, plugIn, vi);
        registerWebExtensions(signed, webAppLocation, path, plugIn);
      }
    }
  }


  /**
   * Only a signed plug-in may choose its context path, and only when its manifest gives a
   * non-empty one. Every other case falls back to the generated path; for example, unique handle
   * "bb-x" and VI uid "vi1" give "/webapps/bb-x-vi1".
   */
  String getContextPath(PlugIn plugIn, VirtualInstallation vi)
  {
    // isSigned returns a Boolean that may be null, and null counts as unsigned; the null test
    // prevents a NullPointerException when it is unboxed.
    if (null != plugIn.isSigned() && plugIn.isSigned())
    {
      String path = plugIn.getManifest().getContextPath();
      if (StringUtil.notEmpty(path))
      {
        return path;
      }
    }
    return "/webapps/" + plugIn.getUniqueHandle() + "-" + vi.getBbUid();
  }


  /**
   * Given a plug-in and it's list of dependent plug-ins, get the list of dependency paths that
   * should be used for context path filtering.  The list of dependency paths will include the
   * path of each dependent plug-in, the path of the current plug-in (if it provides extended libraries to its
   * dependent plug-ins), and the standard courses context.
   */
  private List<String> getDependencyPaths(PlugIn plugin, List<PlugIn> dependencies, VirtualInstallation vi)
  {
    // The order of the result is fixed: the plug-in's own path first (only if it has libext), then
    // each dependency in list order, then "/courses" last. For example, a libext plug-in with one
    // dependency yields three paths.
    Preconditions.checkNotNull(dependencies);
    List<String> dependencyPaths = new ArrayList<String>();
    if (providesExtendedLibraries(plugin, vi))
    {
      dependencyPaths.add(getContextPath(plugin, vi));
    }
    for (PlugIn dependency: dependencies)
    {
      dependencyPaths.add(getContextPath(dependency, vi));
    }
    dependencyPaths.add("/courses");
    return dependencyPaths;
  }


  void makeAvailable(PlugIn plugIn, VirtualInstallation vi)
  {
    // Plain webapps have no extensions, so there is nothing to toggle.
    if(plugIn.getDeployType() != PlugIn.DeployType.JAVA_EXT_WEBAPP)
    {
      return;
    }
    
    boolean plugInWasSigned = new PlugInSignatureValidator().validate(_pinMgr, plugIn, vi);
    registerWebExtensions(plugInWasSigned, _pinMgr.getWebAppLocation(plugIn, vi), getContextPath(plugIn, vi), plugIn);    
  }


  void makeUnavailable(PlugIn plugIn, VirtualInstallation vi)
  {
    if(plugIn.getDeployType() != PlugIn.DeployType.JAVA_EXT_WEBAPP)
    {
      return;
    }
    
    unregisterWebExtensions(_pinMgr.getWebAppLocation(plugIn, vi), getContextPath(plugIn, vi), plugIn);
  }


  /**
   * Caches are flushed and the temp directory deleted for every deploy type. For extension
   * webapps, the extensions are unregistered before the webapp itself is removed.
   */
  void undeploy(PlugIn plugIn, VirtualInstallation vi)
  {
    flushCaches(plugIn);
    String path = getContextPath(plugIn, vi);
    
    if(plugIn.getDeployType() == PlugIn.DeployType.JAVA_WEBAPP)
    {
      unregisterWebApp(_pinMgr.getWebAppLocation(plugIn, vi), path);
    }
    else if(plugIn.getDeployType() == PlugIn.DeployType.JAVA_EXT_WEBAPP)
    {
      unregisterWebExtensions(_pinMgr.getWebAppLocation(plugIn, vi), path, plugIn);
      unregisterWebApp(_pinMgr.getWebAppLocation(plugIn, vi), path);
    }

    // Delete local temp directory
    deleteLocalTempDirForPlugin(plugIn);

    System.gc();
  }


  /**
   * If the directory cannot be looked up, the error is logged and the delete is skipped, because
   * the variable stays null. A directory that exists but cannot be deleted is also only logged.
   */
  protected void deleteLocalTempDirForPlugin(PlugIn plugin)
  {
    File b2LocalTmpDir = null;
    try
    {
      b2LocalTmpDir = FileSystemServiceFactory.getInstance().getLocalTempDirectory(plugin);
    }
    catch (FileSystemException e)
    {
      _logSvc.logError("Local temp dir for a no longer deployed plugin '" + plugin.getName() + "' could not be obtained and thus was not deleted if it exists.", e);
    }
    
    if (null != b2LocalTmpDir && b2LocalTmpDir.exists() && !FileUtil.delete(b2LocalTmpDir))
    {
      _logSvc.logError("Local temp dir '" + b2LocalTmpDir.getAbsolutePath() + "'failed to cleanup. It " +
        "is for a no longer deployed plugin '" + plugin.getName() + "'.");
    }
  }


  /**
   * Any file or directory named WEB-INF/libext counts. The result decides both the provided
   * packages and whether the plug-in's own path joins its dependency paths.
   */
  boolean providesExtendedLibraries(PlugIn plugIn, VirtualInstallation vi)
  {
    File rootDir = _pinMgr.getWebAppLocation(plugIn, vi);
    return new File(rootDir, "WEB-INF/libext").exists();
  }

  /**
   * Uses the same libext test as providesExtendedLibraries, but registers only the libraries with
   * the adapter, not the webapp.
   */
  void registerExtendedLibraries(PlugIn plugIn, VirtualInstallation vi)
  {
    String contextPath = getContextPath(plugIn, vi);
    File rootDir = _pinMgr.getWebAppLocation(plugIn, vi);
    if (new File(rootDir, "WEB-INF/libext").exists())
    {
      _adapter.registerExtendedLibraries(contextPath, rootDir, plugIn.getManifestWithName().getProvidedPackages());
    }
  }

  /**
   * Caches are keyed by vendor id and handle, so this flush is not limited to one virtual
   * installation.
   */
  void flushCaches(PlugIn plugIn)
  {
    PluginObjectCache.flushCaches(plugIn.getVendorId(), plugIn.getHandle());
  }

  File getWebXml(File webappDir)
  {
    return new File(webappDir, Constants.STR_WEB_XML);
  }

  /**
   * Runs the DWR file copy inside a privileged block, so the file and configuration access is
   * checked against this code's permissions and not its callers'. The Boolean result is ignored.
   */
  protected void deployTagLibAjax(final File webappDir, final String contextPath)
  {
    AccessController.doPrivileged(new PrivilegedAction<Boolean>()
    {
      public Boolean run()
      {
        TagLibAjaxDeployer adder = new TagLibAjaxDeployer(webappDir, contextPath);
        adder.run();

        return Boolean.TRUE;
      }
    }
    );
  }

  /**
   * This deploys the deployment file along with all libraries and such as well. For extendable
   * plug-ins, include a pointer to this plug-in in the plugin info.
   *
   * @param webappDir The directory where the web app is located
   */
  protected final void registerWebApp(File webappDir, String contextPath, ExtensionSourceInfo sourceInfo, Collection<String> dependencyPaths, Collection<String> providedPackages, boolean requiresBeanInfo)
  {
    try
    {
      File webXml = getWebXml(webappDir);



      // These checks throw IllegalStateException, which the catch below logs. A missing web.xml
      // therefore leaves the webapp unregistered, with only a log entry.
      Preconditions.checkState(null != _adapter, "Container adapter is null");
      Preconditions.checkState(webXml.exists(), "%s does not exist", webXml);

      // The DWR configuration file is put in place before the container registration call.
      deployTagLibAjax(webappDir, contextPath);

      _adapter.registerWebApp(webappDir, contextPath, sourceInfo, dependencyPaths, providedPackages, requiresBeanInfo);
    }
    catch (Exception e)
    {
      final String msg = "Could not register webapp for %s. Reason: %s";
      _logSvc.logError(String.format(msg, contextPath, e.getMessage()), e);
    }
  }

  /**
   * Registers the web extensions defined in the plug-in's modules directory and manifest.
   *
   * @param signed flag to indicate whether or not this plug-in was signed
   * @param webappDir The directory where the web app is located
   * @param plugIn Plugin for this web app
   */
  void registerWebExtensions(boolean signed, File webappDir, String contextPath, PlugIn plugIn)
  {
    try
    {
      List<ModuleTemplate> extensionTemplates = getPluginExtensions(webappDir);
      // The context path is passed in both path arguments, and the signed flag comes from the
      // caller's validation.
      ExtensionSourceInfo pluginInfo = new ExtensionSourceInfo(plugIn.getVendorId(), plugIn.getHandle(), signed, contextPath, contextPath, webappDir);
      // The ignore-missing setting matters only to the null adapter; other adapters never receive
      // it.
      if (_adapter instanceof NullContainerAdapter)
        ((NullContainerAdapter)_adapter).setIgnoreMissing(_ignoreMissing);

      // A parse error in any module file or in the manifest throws before this call, so none of
      // the plug-in's extensions get registered.
      _adapter.registerExtensions(extensionTemplates, pluginInfo);
    }
    catch (Exception e)
    {
      final String msg = "Could not register extensions for %s. Reason: %s";
      _logSvc.logError(String.format(msg, contextPath, e.getMessage()), e);
    }
  }

  /**
   * Unregister web application extensions.
   *
   * @param webappDir The web app directory.
   * @param contextPath The web app context path.
   * @param plugIn The plugin to unregister the extensions for.
   */
  void unregisterWebExtensions(File webappDir, String contextPath, PlugIn plugIn)
  {
    try
    {
      // Unregistration always passes false for signed. Its templates come from PlugInUtilEx for
      // the plug-in, not from reparsing the webapp directory as registration does.
      ExtensionSourceInfo pluginInfo = new ExtensionSourceInfo(plugIn.getVendorId(), plugIn.getHandle(), false, contextPath, contextPath, webappDir);
      List<ModuleTemplate> extensionTemplates = PlugInUtilEx.getPlugInExtensions(plugIn);
      _adapter.unregisterExtensions(extensionTemplates, pluginInfo);
    }
    catch (Exception e)
    {
      final String msg = "Could not unregister extensions for %s. Reason: %s";
      _logSvc.logError(String.format(msg, contextPath, e.getMessage()), e);
    }
  }

  List<ModuleTemplate> getPluginExtensions(File webappDir) throws IOException, SAXException
  {
    ModuleXmlParser xmlHandler = new ModuleXmlParser();
    return getPluginExtensions(webappDir, xmlHandler);
  }

  File getManifestXml(File webappDir)
  {
    return new File(webappDir, "WEB-INF/bb-manifest.xml");
  }


  /**
   * Module-directory templates come first, then one template for each definition element in
   * WEB-INF/bb-manifest.xml, in document order. getElementsByTagName matches definition elements
   * at any depth.
   */
  List<ModuleTemplate> getPluginExtensions(File webappDir, ModuleXmlParser xmlHandler) throws IOException, SAXException
  {
    List<ModuleTemplate> result = new LinkedList<ModuleTemplate>();
    result.addAll(xmlHandler.parseModulesDirectory(new File(webappDir, Constants.STR_MODULES_DIR)));

    // Add the global extension definitions from the manifest file
    File manifestXml = getManifestXml(webappDir);
    Document doc = XmlUtil.createDocFromFile(manifestXml.getAbsolutePath());
    NodeList defList = doc.getElementsByTagName("definition");
    for (int loop = 0; loop < defList.getLength(); loop++)
    {
      Element defNode = (Element) defList.item(loop);
      ModuleTemplate moduleTemplate = xmlHandler.parseModule(defNode);
      result.add(moduleTemplate);
    }

    return result;
  }

  final void unregisterWebApp(File webappDir, String contextPath)
  {
    try
    {
      // With no adapter, removal is skipped without any log entry.
      if (null != _adapter)
      {
        _adapter.removeWebApp(webappDir, contextPath);
      }
    }
    catch (Exception e)
    {
      final String msg = "Could not unregister webapp for %s. Reason: %s";
      _logSvc.logError(String.format(msg, contextPath, e.getMessage()), e);
    }
  }

  /**
   * Copies config/internal/dwr-open.xml from the Blackboard directory into the webapp's DWR file.
   * It does so as a serial singleton operation, locked per context path.
   */
  private static class TagLibAjaxDeployer implements SerialSingletonOperation
  {
    private final static String LOCK_ID = "bb.dwr.deployer";
    private final static long BUSY_WAIT_PERIOD = 5000L;

    private final File _webDir;
    private final String _contextPath;

    /**
     * Construct the deployer
     * @param webappDir Plug-in webapp directory
     * @param contextPath Plug-in webapp context path
     */
    public TagLibAjaxDeployer(File webappDir, String contextPath)
    {
      _webDir = webappDir;
      _contextPath = contextPath;
    }

    public void execute() throws IOException
    {
      // PrivilegedAction.run cannot throw checked exceptions, so the IOException is returned as
      // the result and rethrown once outside the privileged block.
      IOException ioe = AccessController.doPrivileged(new PrivilegedAction<IOException>()
      {
        public IOException run()
        {
          try
          {
           File dwrTarget = new File(_webDir, Constants.STR_DWR_XML);
            String filename = "config/internal/dwr-open.xml";
            File dwrSource = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), filename);
            // The file is copied only when the target is missing or its content differs, so
            // redeploying leaves an identical file untouched.
            if (!FileUtil.exists(dwrTarget) || !FileUtil.isSameFileContent(dwrSource, dwrTarget))
               FileUtil.copyFile(dwrSource, dwrTarget);

            return null;
          }
          catch (IOException e)
          {
            return e;
          }
        }
      }
      );

      if (null != ioe)
        throw ioe;
    }


    public String getLockId()
    {
      // Gives one lock per context path; for example, "/webapps/x-1" becomes
      // "bb.dwr.deployer.webapps.x-1".
      return LOCK_ID + _contextPath.replace('/', '.');
    }

    public void run()
    {
      // The property defaults to "false". When it is true, the copy runs directly in this thread
      // and I/O errors are only logged; otherwise the operation is handed to SingletonManager.
      boolean useCachedFiles = Boolean.valueOf(ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.plugins.cache.enabled", "false")).booleanValue();

      if (useCachedFiles)
      {
        try
        {
          execute();
        }
        catch (IOException io)
        {
          LogServiceFactory.getInstance().logError("Failure deploying default DWR", io);
        }
      }

      else
      {
        SingletonManager.execute(this);
      }
    }

    public String getOperationName()
    {
      return getLockId();
    }

    public long getBusyWaitInterval()
    {
      return BUSY_WAIT_PERIOD;
    }
  }
}
