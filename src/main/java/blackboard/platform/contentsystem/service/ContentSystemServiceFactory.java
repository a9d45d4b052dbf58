package blackboard.platform.contentsystem.service;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Utility class to fetch the Content System Web Services API.
 */
@PublicAPI
public class ContentSystemServiceFactory
{
  /**
   * Get an instance of {@link ContentSystemService}.
   * 
   * @return An instance of {@link ContentSystemService}.
   */
  public static final ContentSystemService getInstance()
  {
    // safeLookupService is used so a missing registration yields a lookup result rather than a
    // failure here; the cast relies on the registered service implementing ContentSystemService.
    return (ContentSystemService)BbServiceManager.safeLookupService(ContentSystemService.class);
  }
}
