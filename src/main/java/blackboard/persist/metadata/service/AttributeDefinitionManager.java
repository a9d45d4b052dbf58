/*
 * Every method here is a lookup keyed by an entity DataType, sometimes with an attribute name. The
 * answers are definition sets split into custom and non-custom, single definitions by name,
 * definitions reached through related entity types, reference attributes, and the Id or DataType
 * behind a reference. Two overloads filter a set the caller already holds instead of looking one
 * up. Callers get the running instance from AttributeDefinitionManagerFactory.
 */
package blackboard.persist.metadata.service;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.CorePlatformService;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.ReferenceAttribute;
import blackboard.persist.metadata.RelationshipAttributeDefinition;
import blackboard.persist.metadata.impl.AttributeDefinitionSet;

import java.util.List;
import java.util.Set;

/**
 * Contract of {@link blackboard.persist.metadata.service.impl.AttributeDefinitionManagerImpl}.
 */
public interface AttributeDefinitionManager extends CorePlatformService
{


  /**
   * Returns the concrete AttributeDefinitionSet rather than a plain Set, so callers depend on that
   * impl class.
   */
  public AttributeDefinitionSet getPropertyDefinitions(DataType dataType);

  public Set<AttributeDefinition> getDefinitions(DataType dataType);

  public Set<PropertyAttributeDefinition> getCustomDefinitions(DataType dataType);

  public Set<PropertyAttributeDefinition> getNonCustomDefinitions(DataType dataType);

  public AttributeDefinition getDefinition(DataType dataType, String attributeName);

  public PropertyAttributeDefinition getPropertyDefinition(DataType dataType, String attributeName);

  /**
   * Overload that filters a set the caller passes in rather than looking one up by DataType;
   * getCoreDefinitions below takes the same input.
   */
  public Set<PropertyAttributeDefinition> getCustomDefinitions(Set<PropertyAttributeDefinition> definitions);

  public Set<PropertyAttributeDefinition> getCoreDefinitions(Set<PropertyAttributeDefinition> definitions);

  public Set<AttributeDefinition> getRelatedDefinitions(DataType entityDataType);

  public AttributeDefinition getRelatedDefinition(DataType entityDataType, String attributeName);

  public List<ReferenceAttribute> getReferenceAttributes(DataType entityDataType);

  /**
   * dataObject is typed Object, so the compiler does not tie it to the entity that
   * relatedAttribute belongs to; the caller must keep the two matched.
   */
  public Id getReferenceId(Object dataObject, AttributeDefinition relatedAttribute);

  public DataType getIdDataType(PropertyAttributeDefinition idDefinition);

  public Set<RelationshipAttributeDefinition> getRelationshipDefinitions(DataType entityDataType);

  public Set<DataType> getRelatedEntityDataTypes(DataType sourceEntityDataType);
}
