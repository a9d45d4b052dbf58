package blackboard.platform.plugin;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Factory for creation of PlugInManager objects.
 *
 *
 */
@PublicAPI
public class PlugInManagerFactory
{
  /**
   * Returns a plug-in manager object.
   *
   * @return a plug-in manager object.
   */
  public static final PlugInManager getInstance()
  {
    // The manager comes from the service registry on every call. This class holds no state of its
    // own.
    return (PlugInManager)BbServiceManager.safeLookupService(PlugInManager.class);
  }

}
