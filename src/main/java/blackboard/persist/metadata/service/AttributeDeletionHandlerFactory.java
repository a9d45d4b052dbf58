package blackboard.persist.metadata.service;

import blackboard.persist.metadata.AttributeDefinition;

/**
 * Named in the service setting "delete_handlers"; builds the deletion step for a definition.
 */
public interface AttributeDeletionHandlerFactory
{
  /**
   * Builds the deletion step that removes the given definition.
   */
  public AttributeDeletionHandler getDeleteHandler(AttributeDefinition definition);
}
