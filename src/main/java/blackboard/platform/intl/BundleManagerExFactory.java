package blackboard.platform.intl;

import blackboard.platform.BbServiceManager;

/**
 * Factory to provide access to BundelMangerEx implementation
 *
 * @see BundleManagerEx
 */
public class BundleManagerExFactory
{
  /**
   * Get the singleton instance of the bundle manager.
   *
   * @return bundle manager instance
   */
  public final static BundleManagerEx getInstance()
  {
    // The service is registered under BundleManager.class. The cast relies on the implementation
    // also implementing BundleManagerEx.
    return (BundleManagerEx) BbServiceManager.safeLookupService(BundleManager.class);
  }

}
