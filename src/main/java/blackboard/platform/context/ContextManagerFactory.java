package blackboard.platform.context;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * A convenient class for retrieving the current Context Manager.
 */
@PublicAPI
public class ContextManagerFactory
{
  /**
   * Returns the current Context Manager.
   * @return The current Context Manager.
   */
  public static final ContextManager getInstance()
  {
    // Looks the service up through BbServiceManager on every call; nothing is cached in this
    // factory.
    return (ContextManager) BbServiceManager.safeLookupService(ContextManager.class);
  }
}
