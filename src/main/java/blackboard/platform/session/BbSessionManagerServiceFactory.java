/*
 * Fetches the registered session manager service from the service manager by its interface class
 * and casts it.
 */
package blackboard.platform.session;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public class BbSessionManagerServiceFactory
{
  public static final BbSessionManagerService getInstance() {
    return (BbSessionManagerService)BbServiceManager.safeLookupService(BbSessionManagerService.class);
  }
}
