/*
 * Locates plug-ins and their manifests by asking each managed plug-in handler registered as an
 * extension, in the order the collection returns them, and returning the first readable result.
 * Every public method first calls getHandlers, which fails when no handler is registered, and then
 * walks the handlers. A manifest file is parsed by readPlugIn through a read-only
 * PackageInstaller. When no handler yields a readable file, each method throws
 * PlugInDiscoveryException with a localized message built from the vendor, handle and version.
 */
package blackboard.platform.plugin.discovery.impl;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.plugin.ManagedPluginHandler;
import blackboard.platform.plugin.PackageInstaller;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.discovery.PlugInDiscoveryException;
import blackboard.platform.plugin.discovery.PlugInDiscoveryManager;
import blackboard.util.BundleUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;

public class PlugInDiscoveryManagerImpl
  implements PlugInDiscoveryManager
{
  protected PlugIn readPlugIn(File manifestFile)
    throws PlugInDiscoveryException
  {
    try 
    {
      // The installer is created in ReadOnly mode because only the parsed PlugIn is needed here.
      PackageInstaller installer = new PackageInstaller(PackageInstaller.InstallerMode.ReadOnly);
      PlugIn discoveredPlugIn = installer.readPlugIn(new FileInputStream(manifestFile), true, true, true);
      return discoveredPlugIn;
    }
    catch (Exception exp)
    {
      // Any failure opening or parsing the file, including a missing file, becomes one localized
      // bad-manifest message that names the file.
      String msg = BundleUtil.getFormattedMessage("plugin", "install.bad.manifest", manifestFile);
      throw new PlugInDiscoveryException(msg);
    }
  }
  
  /*
   * @see blackboard.platform.plugin.discovery.PlugInDiscoveryManager#discoverPlugInManifest(java.lang.String, java.lang.String, java.lang.String)
   */
  public PlugIn discoverPlugInManifest(String vendor, String handle, String version)
    throws PlugInDiscoveryException
  {
    // The first handler that returns a non-null, readable file wins, and later handlers are not
    // asked. A null or unreadable result moves on to the next handler.
    for(ManagedPluginHandler handler : getHandlers())
    {
      File manifestFile = handler.downloadManifest(vendor, handle, version);
      if(null != manifestFile && manifestFile.canRead())
        return readPlugIn(manifestFile);
    }
    
    String messageKey = "install.primary.plugin.cannot.download";
    // Reached only when no handler produced a readable manifest.
    String msg = BundleUtil.getFormattedMessage("plugin", "install.primary.plugin.cannot.download", vendor, handle, version);
    throw new PlugInDiscoveryException(msg);
  }
  
  /*
   * @see blackboard.platform.plugin.discovery.PlugInDiscoveryManager#discoverPlugInManifest(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  public PlugIn discoverPlugInManifest(String vendor, String handle, String minVersion, String maxVersion)
    throws PlugInDiscoveryException
  {
    for(ManagedPluginHandler handler : getHandlers())
    {
      // Each handler is asked for the manifest with minVersion as the version to fetch.
      File manifestFile = handler.downloadManifest(vendor, handle, minVersion);
      if(null != manifestFile && manifestFile.canRead())
        return readPlugIn(manifestFile);
    }

    String msg;
    // maxVersion only chooses the message: with a bound, the range message shows both versions
    // (for example 1.0 and 2.0); otherwise only minVersion is shown.
    if(null != maxVersion)
    {
      String messageKey = "install.dependent.plugin.cannot.download.version.range";
      msg = BundleUtil.getFormattedMessage("plugin", "install.dependent.plugin.cannot.download.version.range", vendor, handle, minVersion, maxVersion);
    }
    else
    {
      String messageKey = "install.dependent.plugin.cannot.download";
      msg = BundleUtil.getFormattedMessage("plugin", "install.dependent.plugin.cannot.download", vendor, handle, minVersion);
    }
    throw new PlugInDiscoveryException(msg);
  }
  
  /*
   * @see blackboard.platform.plugin.discovery.PlugInDiscoveryManager#discoverPlugIn(java.lang.String, java.lang.String, java.lang.String, boolean)
   */
  public File discoverPlugIn(String vendor, String handle, String version, boolean isPrimary)
    throws PlugInDiscoveryException
  {
    for(ManagedPluginHandler handler : getHandlers())
    {
      File plugin = handler.downloadPlugin(vendor, handle, version);
      // The file is returned as the handler gave it, whether it was just downloaded or was already
      // available.
      if(null != plugin && plugin.canRead())
        return plugin;
    }
    
    String messageKey;
    // isPrimary only selects the message key: primary for an install that was asked for, dependent
    // for an automated dependency download.
    if(isPrimary) 
      messageKey = "install.primary.plugin.cannot.download";
    else
      messageKey = "install.dependent.plugin.cannot.download";
    
    String msg = BundleUtil.getFormattedMessage("plugin", messageKey, vendor, handle, version);
    throw new PlugInDiscoveryException(msg);
  }
  
  /**
   * Gets the handlers.
   *
   * @return The handlers.
   *
   * @throws PlugInDiscoveryException
   *                                  If no handlers can be found.
   */
  protected Collection<ManagedPluginHandler> getHandlers()
    throws PlugInDiscoveryException
  {
    // Looked up from the extension registry on every discovery call rather than kept in a field.
    Collection<ManagedPluginHandler> handlers = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.managedPluginHandler", true);
    // An empty collection means no managed handler is configured. This is reported as a
    // configuration error rather than as a failure to download a particular plug-in.
    if(handlers.isEmpty())
    {
      String msg = BundleUtil.getMessage("plugin", "install.error.cloud.configuration");
      throw new PlugInDiscoveryException(msg);
    }
    return handlers;
  }
  
}
