package blackboard.platform.plugin;

import java.io.File;
import java.util.Map;

/**
 * Interface used to define a set of methods that handlers will use
 * to interact with a Blackboard system's plugin manager.
 */
public interface ManagedPluginHandler{
  
  
  /**
   * Identifier under which handler implementations are registered and looked up.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.managedPluginHandler";

  /**
   * The map is keyed by String; the key is decided by the implementation.
   */
  public Map<String, ManagedPlugin> getManagedPlugins(boolean includeInstalled, boolean includeUpdates, String handlerId);

  /**
   * Deprecated; new callers use the three-argument overload.
   */
  @Deprecated
  public Map<String, ManagedPlugin> getManagedPlugins(boolean includeInstalled, boolean includeUpdates, String handlerId, String version);
  
  
  /**
   * Downloads a plugin manifest for the plugin identified by the given parameters.
   * 
   * @param vendorId   the vendor ID of the plugin for which this manifest is being downloaded
   * @param pluginHandle  the plugin handle of the plugin for which this manifest is being downloaded
   * @param version  the plugin version
   * @param destinationDirectory  the destination directory specifying the location the manifest is to be stored
   * @return the downloaded manifest file
   */
  public File downloadManifest(String vendorId, String pluginHandle, String version, String destinationDirectory);
  
  
  /**
   * Downloads a plugin manifest for the plugin identified by the given parameters.
   * 
   * @param vendorId
   * @param pluginHandle
   * @param version
   */
  public File downloadManifest(String vendorId, String pluginHandle, String version);

  /**
   * Downloads the plugin identified by the given parameters.
   * 
   * @param vendorId
   * @param pluginHandle
   * @param version
   */
  public File downloadPlugin(String vendorId, String pluginHandle, String version);
  
  
}
