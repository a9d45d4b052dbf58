/*
 * Implements an enumerated attribute definition whose allowed values come from the
 * EnumeratedAttributeType held by the base class. Each lookup walks that type's value set in its
 * sorted order and returns the first value that matches by external string, enum value or id, or
 * null when none matches. setEnumeratedValue and getEnumeratedValue convert between a value object
 * and the raw value the base class stores on a target object.
 */
package blackboard.persist.metadata.impl;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.metadata.EnumeratedAttributeDefinition;

import java.util.Set;

/**
 * An implementation of the EnumeratedAttributeDefinition interface
 *
 */
public class EnumeratedAttributeDefinitionImpl extends BasePropertyDefinition implements EnumeratedAttributeDefinition
{
  /**
   * Constant used for describing the EnumeratedProperty type to the DataType registry.
   */
  public static final DataType DATA_TYPE = new DataType(EnumeratedAttributeDefinition.class);
  
  /**
   * Passes a null type to the other constructor, then also sets the enumerated flag in the base
   * class; the one-argument constructor leaves that flag alone.
   */
  public EnumeratedAttributeDefinitionImpl()
  {
    this(null);
    super.setEnumerated(true);
  }
  
  public EnumeratedAttributeDefinitionImpl(EnumeratedAttributeType type)
  {
    super.setEnumeratedAttributeType(type);
  }
  
  /**
   * @see EnumeratedAttributeDefinition#getEnumeratedValues()
   */
  public Set<EnumeratedValue> getEnumeratedValues()
  {
    // Set<CustomEnumeratedValue> cannot be cast directly to Set<EnumeratedValue>,
    // so widen through a wildcard type first
    Set<? extends EnumeratedValue> values = getEnumeratedAttributeType().getValues();
    // The cast yields the type's own set, not a copy, so anything done to the returned set changes
    // the type's values.
    @SuppressWarnings("unchecked")
    Set<EnumeratedValue> s = (Set<EnumeratedValue>)values;
    return s;
    
  }

  /**
   * @see EnumeratedAttributeDefinition#fromExternalString(java.lang.String)
   */
  public EnumeratedValue fromExternalString(String externalString)
  {
    for(EnumeratedValue v : getEnumeratedAttributeType().getValues())
    {
      // For a CustomEnumeratedValue, getExternalString is the string form of getEnumValue, which
      // throws UnsupportedOperationException for any value type other than ShortString or
      // MediumString.
      if(v.getExternalString().equals(externalString))
      {
        return v;
      }
    }
    return null;
  }

  /**
   * @see EnumeratedAttributeDefinition#fromEnumValue(java.lang.Object)
   */
  public EnumeratedValue fromEnumValue(Object enumValue)
  {
    for(EnumeratedValue v : getEnumeratedAttributeType().getValues())
    {
      if(v.getEnumValue().equals(enumValue))
      {
        return v;
      }
    }
    return null;
  }
  
  /**
   * Finds the value whose id matches the given id.
   */
  public EnumeratedValue fromEnumId(Id customEnumId)
  {
    // The loop can use CustomEnumeratedValue directly because getValues returns a set of that
    // class.
    for (CustomEnumeratedValue v : getEnumeratedAttributeType().getValues())
    {
      if (v.getId().equals(customEnumId))
      {
        return v;
      }
    }
    return null;
  }
  

  /**
   * @see EnumeratedAttributeDefinition#setEnumeratedValue(java.lang.Object, blackboard.persist.metadata.EnumeratedAttributeDefinition.EnumeratedValue)
   */
  public void setEnumeratedValue(Object target, EnumeratedValue value)
  {
    // Only the raw enum value is stored on the target, not the value object, which is why
    // getEnumeratedValue has to search the value set to get it back.
    setValue(target, value.getEnumValue());
  }

  /**
   * @see EnumeratedAttributeDefinition#getEnumeratedValue(java.lang.Object)
   */
  public EnumeratedValue getEnumeratedValue(Object dataObject)
  {
    // The raw value read from the object is matched back to its value object; for example, a
    // stored "HIGH" returns the value whose string value is "HIGH", or null if no value has it.
    Object enumValue = getValue(dataObject);
    for(EnumeratedValue v : getEnumeratedAttributeType().getValues())
    {
      if(v.getEnumValue().equals(enumValue))
      {
        return v;
      }
    }
    
    return null;
  }



  /**
   * @see blackboard.data.BbObject#getDataType()
   */
  public DataType getDataType() {
    return DATA_TYPE;
  }

  /**
   * @see BasePropertyDefinition#isEnumerated()
   */
  public boolean isEnumerated()
  {
    return true;
  }

}
