package blackboard.platform.extension.service;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Gives the extension registry of the running system.
 */
@PublicAPI
public class ExtensionRegistryFactory
{
  public static final ExtensionRegistry getInstance()
  {
    // Looks the service up on every call; nothing is cached here.
    return (ExtensionRegistry) BbServiceManager.safeLookupService( ExtensionRegistry.class );
  }
}
