package blackboard.persist.metadata.service;

import blackboard.platform.BbServiceManager;

/**
 * Hands out the EntityTypeRegistry service that the service manager started.
 */
public final class EntityTypeRegistryFactory
{
  private EntityTypeRegistryFactory()
  {
  }

  public static EntityTypeRegistry getInstance()
  {
    // Looked up on every call; nothing is cached in this class.
    return (EntityTypeRegistry) BbServiceManager.safeLookupService(EntityTypeRegistry.class);
  }
}
