/*
 * A HashSet of property definitions copied from a collection, split on request into custom and
 * non-custom definitions by isCustom. Each call builds a new set, so changes to a result never
 * reach this set.
 */
package blackboard.persist.metadata.impl;

import blackboard.persist.metadata.PropertyAttributeDefinition;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The property definitions of one entity type, split on demand into custom and non-custom ones.
 */
public class AttributeDefinitionSet extends HashSet<PropertyAttributeDefinition>
{
  private static final long serialVersionUID = 1L;

  public AttributeDefinitionSet(Collection<? extends PropertyAttributeDefinition> definitions)
  {
    super(definitions);
  }

  public Set<PropertyAttributeDefinition> getCustomAttributeDefinitions()
  {
    // Recomputed on every call, so a definition is placed by its current isCustom value.
    Set<PropertyAttributeDefinition> result = new HashSet<PropertyAttributeDefinition>();
    for (PropertyAttributeDefinition def : this)
    {
      if (def.isCustom())
      {
        result.add(def);
      }
    }
    return result;
  }

  public Set<PropertyAttributeDefinition> getNonCustomAttributeDefinitions()
  {
    Set<PropertyAttributeDefinition> result = new HashSet<PropertyAttributeDefinition>(this);
    // removeAll matches definitions through their equals and hashCode.
    result.removeAll(getCustomAttributeDefinitions());
    return result;
  }
}
