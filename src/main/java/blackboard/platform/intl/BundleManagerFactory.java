package blackboard.platform.intl;

import blackboard.platform.api.PublicAPI;

/**
 * Factory to instantiate BundelManager implementation
 *
 * @see BundleManager
 */
@PublicAPI
public class BundleManagerFactory
{
  /**
   * Get the singleton instance of the bundle manager.
   *
   * @return bundle manager instance
   */
  public final static BundleManager getInstance()
  {
    // Delegates to the Ex factory, so both factories return the same service object.
    return BundleManagerExFactory.getInstance();
  }

}
