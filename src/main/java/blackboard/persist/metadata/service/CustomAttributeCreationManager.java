/*
 * Write side of custom attributes. Four creators build a definition for an entity DataType from a
 * name, label, value type, description and three flags, and return concrete impl types. The two
 * remaining methods deploy or delete a definition.
 */
package blackboard.persist.metadata.service;

import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.impl.BasePropertyDefinition;
import blackboard.persist.metadata.impl.EnumeratedAttributeDefinitionImpl;

/**
 * Creates, deploys and deletes custom attribute definitions.
 */
public interface CustomAttributeCreationManager
{
  /**
   * Unlike the creators, deploy and delete declare no checked exception, so any failure reaches
   * the caller only as an unchecked exception.
   */
  public void deployAttributeDefinition(AttributeDefinition definition);

  public void deleteAttributeDefinition(AttributeDefinition definition);

  /**
   * The three boolean flags are positional (isExternal, isSecure, isAvailable); swapping two still
   * compiles, so check the order at each call site.
   */
  public BasePropertyDefinition createCustomDefinition(String name, String label, DataType entityDataType, PropertyAttributeDefinition.ValueType valueType, String description, boolean isExternal, boolean isSecure, boolean isAvailable) throws PersistenceException;

  /**
   * Takes exactly the same parameters as createCustomDefinition; only the method chosen separates
   * the Writable result.
   */
  public BasePropertyDefinition createCustomDefinitionWritable(String name, String label, DataType entityDataType, PropertyAttributeDefinition.ValueType valueType, String description, boolean isExternal, boolean isSecure, boolean isAvailable) throws PersistenceException;

  /**
   * Same parameter list as the property creators, but returns EnumeratedAttributeDefinitionImpl,
   * so callers get the enumerated impl type directly.
   */
  public EnumeratedAttributeDefinitionImpl createEnumeratedDefinition(String name, String label, DataType entityDataType, PropertyAttributeDefinition.ValueType valueType, String description, boolean isExternal, boolean isSecure, boolean isAvailable) throws PersistenceException;

  public EnumeratedAttributeDefinitionImpl createEnumeratedDefinitionWritable(String name, String label, DataType entityDataType, PropertyAttributeDefinition.ValueType valueType, String description, boolean isExternal, boolean isSecure, boolean isAvailable) throws PersistenceException;
}
