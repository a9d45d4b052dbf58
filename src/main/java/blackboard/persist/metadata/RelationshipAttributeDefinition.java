package blackboard.persist.metadata;

/**
 * An attribute that relates an entity to other objects through a {@link Relationship}.
 */
public interface RelationshipAttributeDefinition extends AttributeDefinition
{
  /**
   * The relationship that links this attribute's entity to its related objects.
   */
  public Relationship<?, ?, ?> getRelationship();

  public void setRelationship(Relationship<?, ?, ?> relationship);
}
