package blackboard.persist.metadata.impl;

/**
 * A stored definition of an attribute whose values are a Java enum of the entity class.
 */
public class EnumAttributeDefinition extends BasePropertyDefinition
{
  /**
   * Sets only the name and the entity type key; no other property is set here.
   */
  public EnumAttributeDefinition(String name, String entityDataTypeKey)
  {
    setName(name);
    setEntityDataTypeKey(entityDataTypeKey);
  }
}
