/*
 * Fetches the access manager from BbServiceManager's lookup on each call and casts it.
 */
package blackboard.platform.security;

import blackboard.platform.BbServiceManager;

public class AccessManagerServiceFactory
{
  public static final AccessManagerService getInstance()
  {
    return (AccessManagerService) BbServiceManager.safeLookupService(AccessManagerService.class);
  }
}
