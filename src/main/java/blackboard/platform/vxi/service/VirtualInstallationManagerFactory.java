/*
 * Hands callers the VirtualInstallationManager service by looking it up in BbServiceManager under
 * that class and casting the result.
 */
package blackboard.platform.vxi.service;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public class VirtualInstallationManagerFactory
{

  public  static final VirtualInstallationManager getInstance()
  {
    return (VirtualInstallationManager)BbServiceManager.safeLookupService(VirtualInstallationManager.class);
  }

}
