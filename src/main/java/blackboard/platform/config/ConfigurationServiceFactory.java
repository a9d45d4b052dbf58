package blackboard.platform.config;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Gives the configuration service of the running system.
 */
@PublicAPI
public class ConfigurationServiceFactory
{
  public static final ConfigurationService getInstance()
  {
    // Looks the service up on every call; nothing is cached here.
    return (ConfigurationService) BbServiceManager.safeLookupService( ConfigurationService.class );
  }
}
