package blackboard.persist.metadata.service;

import blackboard.platform.BbServiceManager;

/**
 * Hands out the AttributeDefinitionManager service that the service manager started.
 */
public final class AttributeDefinitionManagerFactory
{
  /**
   * Cannot be instantiated; use getInstance.
   */
  private AttributeDefinitionManagerFactory()
  {
  }

  /**
   * Looks the service up on every call; this class caches nothing.
   */
  public static AttributeDefinitionManager getInstance()
  {
    return (AttributeDefinitionManager) BbServiceManager.safeLookupService(AttributeDefinitionManager.class);
  }
}
