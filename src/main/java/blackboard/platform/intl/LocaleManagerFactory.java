package blackboard.platform.intl;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Gives the locale manager of the running system.
 */
@PublicAPI
public class LocaleManagerFactory
{
  public static final LocaleManager getInstance()
  {
    // Looks the service up on every call; nothing is cached here.
    return (LocaleManager) BbServiceManager.safeLookupService( LocaleManager.class );
  }
}
