package blackboard.persist.metadata.service;

import blackboard.persist.metadata.AttributeDefinition;

/**
 * Named in the service setting "create_handlers"; builds the creation step for a definition.
 */
public interface AttributeCreationHandlerFactory
{
  /**
   * Builds the creation step that deploys the given definition.
   */
  public AttributeCreationHandler getCreateHandler(AttributeDefinition definition);
}
