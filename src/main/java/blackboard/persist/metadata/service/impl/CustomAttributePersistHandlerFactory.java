/*
 * Builds a CustomAttributePersistHandler for both creation and deletion of a definition.
 */
package blackboard.persist.metadata.service.impl;

import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.service.AttributeCreationHandler;
import blackboard.persist.metadata.service.AttributeCreationHandlerFactory;
import blackboard.persist.metadata.service.AttributeDeletionHandler;
import blackboard.persist.metadata.service.AttributeDeletionHandlerFactory;

/**
 * Builds a {@link CustomAttributePersistHandler}; named in the custom attribute service settings.
 */
public class CustomAttributePersistHandlerFactory implements AttributeCreationHandlerFactory, AttributeDeletionHandlerFactory
{
  @Override
  public AttributeCreationHandler getCreateHandler(AttributeDefinition definition)
  {
    // The cast accepts only a PropertyAttributeDefinition; passing any other AttributeDefinition
    // throws ClassCastException.
    return new CustomAttributePersistHandler((PropertyAttributeDefinition) definition);
  }

  @Override
  public AttributeDeletionHandler getDeleteHandler(AttributeDefinition definition)
  {
    // Makes a fresh handler on each call rather than reusing the one from getCreateHandler.
    return new CustomAttributePersistHandler((PropertyAttributeDefinition) definition);
  }
}
