package blackboard.platform.plugin;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.ModuleContribution;
import blackboard.platform.extension.impl.ExtensionDefinition;
import blackboard.platform.extension.impl.ExtensionManager;
import blackboard.platform.extension.impl.ExtensionPointDefinition;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.extension.service.impl.ExtensionRegistryService;
import blackboard.platform.extension.source.ExtensionTemplate;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;
import blackboard.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * <p>
 * A utility class providing functionality related to B2 Plugin processing and
 * support. Note: this assumes that the necessary PlugIn entity objects have been
 * previously generated prior to accessing via the public methods.
 * </p>
 */
public class PlugInUtilEx {
  /**
   * Holds the plug-in selected for the current thread only; other threads never see it, so each
   * caller must set it and later clear or restore it.
   */
  private static final ThreadLocal<PlugInContext> PLUGIN_CONTEXT = new ThreadLocal<PlugInContext>();

  public static void setCurrentPlugIn(String vendor, String handle) {
    PLUGIN_CONTEXT.set(new PlugInContext(vendor, handle));
  }

  public static void setCurrentPlugIn(String contextPath) {
    PLUGIN_CONTEXT.set(new PlugInContext(contextPath));
  }

  public static void clearCurrentPlugIn() {
    PLUGIN_CONTEXT.set(null);
  }

  /**
   * Returns null when nothing is set. A context path, when present, takes precedence over vendor
   * and handle, since the path constructor leaves both null.
   */
  public static PlugIn getCurrentPlugIn() {
    PlugInContext plugInContext = PLUGIN_CONTEXT.get();

    if (null == plugInContext)
      return null;
    else if (null != plugInContext._contextPath)
      return PlugInManagerFactory.getInstance().getPlugIn(plugInContext._contextPath);
    else
      return PlugInManagerFactory.getInstance().getPlugIn(plugInContext._vendor, plugInContext._handle, true);
  }

  /**
   * Sets the current plug-in to that specified by the vendor id and handle parameters while the
   * given callback is executed.
   */
  public static <T> T callWithCurrentPlugIn(Callable<T> callback, String vendorId, String handle) throws Exception {
    // Captured before the switch so the finally block can restore it, which lets these calls nest.
    PlugIn prevPlugin = getCurrentPlugIn();
    try {
      setCurrentPlugIn(vendorId, handle);

      return callback.call();
    }
    finally {
      // Restores by vendor and handle even if the earlier context was set by context path, so the
      // restored entry may differ in kind while naming the same plug-in.
      if (null == prevPlugin)
        clearCurrentPlugIn();
      else
        setCurrentPlugIn(prevPlugin.getVendorId(), prevPlugin.getHandle());
    }
  }

  /**
   * Call the given <code>Callable</code> instance with the current <code>PlugIn</code>
   * set to the plug-in specified by the given vendor and handle.  The thread's context
   * classloader will be temporarily set to the given <code>ClassLoader</code> for the duration
   * of the call, after which the previous context classloader will be restored.  Finally,
   * the current <code>PlugIn</code> will be restored to it's previous value.  This method is
   * most useful for utilized classes that are expected to forward multiple resource or class
   * loading requests to the plug-in classloader.
   *
   * @see ThreadUtil#callWithContextClassLoader(Callable, ClassLoader)
   */
  public static <T> T callWithCurrentPlugInAndContextClassLoader(Callable<T> callback, String vendorId, String handle, ClassLoader classLoader) throws Exception {
    // Same save and restore as callWithCurrentPlugIn; the class loader is restored separately by
    // ThreadUtil, inside this plug-in scope.
    PlugIn prevPlugin = getCurrentPlugIn();
    try {
      setCurrentPlugIn(vendorId, handle);

      return ThreadUtil.callWithContextClassLoader(callback, classLoader);
    }
    finally {
      if (null == prevPlugin)
        clearCurrentPlugIn();
      else
        setCurrentPlugIn(prevPlugin.getVendorId(), prevPlugin.getHandle());
    }
  }

  /**
   * A signed plug-in's manifest context path wins when it is non-empty; otherwise the path is
   * built from the unique handle, e.g. handle "abc" gives "/webapps/abc".
   */
  private static String getContextPath(PlugIn plugIn, VirtualInstallation vi) {
    // isSigned returns a Boolean that may be null, so null is checked before unboxing to avoid a
    // NullPointerException.
    if (null != plugIn.isSigned() && plugIn.isSigned()) {
      String path = plugIn.getManifest().getContextPath();
      if (StringUtil.notEmpty(path))
        return path;
    }

    return "/webapps/" + PlugInManagerFactory.getInstance().getUniqueHandle(plugIn, vi);
  }

  public static List<ModuleTemplate> getPluginExtensions(String contextPath) {
    // Casts to the concrete registry service and definition types, so a different registry
    // implementation would throw ClassCastException here.
    ExtensionManager extensionManager = ((ExtensionRegistryService) ExtensionRegistryFactory.getInstance()).getExtensionManager();
    List<ExtensionPoint> extensionPoints = extensionManager.getExtensionPointsFromExtensionSource(contextPath);
    List<Extension> extensions = extensionManager.getExtensionsFromExtensionSource(contextPath);

    // Groups extension points and extensions into one ModuleTemplate per module namespace; the
    // order of the returned list follows HashMap iteration and is unspecified.
    Map<String, ModuleTemplate> moduleMap = new HashMap<String, ModuleTemplate>();
    if (CollectionUtils.notEmpty(extensionPoints)) {
      for (ExtensionPoint ePoint : extensionPoints) {
        ExtensionPointDefinition impl = (ExtensionPointDefinition) ePoint;
        handleExtensionRegistration(impl, impl.getTemplate(), moduleMap);
      }
    }

    if (CollectionUtils.notEmpty(extensions)) {
      for (Extension e : extensions) {
        ExtensionDefinition impl = (ExtensionDefinition) e;
        handleExtensionRegistration(impl, impl.getTemplate(), moduleMap);
      }
    }

    List<ModuleTemplate> interimList = new ArrayList<ModuleTemplate>();
    interimList.addAll(moduleMap.values());
    return interimList;
  }

  public static List<ModuleTemplate> getPlugInExtensions(PlugIn plugIn) {
    // A null plug-in yields an empty immutable list rather than null.
    if (null == plugIn)
      return Collections.emptyList();
      
    return getPluginExtensions(getContextPath(plugIn, VirtualInstallationManagerFactory.getInstance().getDefaultVirtualInstallation()));
  }

  /**
   * Creates the namespace's template on first use, then appends, so a namespace is never
   * duplicated while its contributions accumulate.
   */
  private static
    void handleExtensionRegistration(ModuleContribution mc,
                                              ExtensionTemplate extTemplate,
                                              Map<String, ModuleTemplate> moduleMap) {
    ModuleTemplate template = moduleMap.get(mc.getModule().getNamespace());
    if (null == template) {
      template = new ModuleTemplate(mc.getModule().getNamespace());
      moduleMap.put(mc.getModule().getNamespace(), template);
    }
    template.getExtensions().add(extTemplate);
  }

  private static class PlugInContext {
    private final String _vendor;
    private final String _handle;
    private final String _contextPath;

    public PlugInContext(String vendor, String handle) {
      _vendor = vendor;
      _handle = handle;
      _contextPath = null;
    }

    public PlugInContext(String path) {
      _contextPath = path;
      _vendor = null;
      _handle = null;
    }
  }
}
