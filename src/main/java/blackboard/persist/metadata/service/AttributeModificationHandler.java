package blackboard.persist.metadata.service;

/**
 * A step that both deploys and removes an attribute definition.
 */
public interface AttributeModificationHandler extends AttributeCreationHandler, AttributeDeletionHandler
{
}
