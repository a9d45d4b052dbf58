package blackboard.persist.metadata.impl;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.metadata.PropertyAttributeDefinition;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

/**
 * EnumeratedAttributeType represents a set of enum values that can be assigned to a custom attribute
 * 
 *
 */
public class EnumeratedAttributeType
{
  /**
   * The DataType used to describe this to the DataType registry
   */
  public static final DataType DATA_TYPE = new DataType(EnumeratedAttributeType.class);
  
  private Id _id;
  private PropertyAttributeDefinition.ValueType _valueType;
  private String _name;
  private String _implementationClass;
  private final Set<CustomEnumeratedValue> _enumValues;
  private DataType _entityDataType;
  
  /**
   * Creates an empty persistence object
   */
  public EnumeratedAttributeType()
  {
    this(null, null);
  }
  
  /**
   * Creates an empty persistence object with no entity data type
   * @param name
   * @param valueType
   */
  public EnumeratedAttributeType(String name, PropertyAttributeDefinition.ValueType valueType)
  {
    this(name, valueType, null);
  }
  
  /**
   * Creates an empty persistence object with the supplied entity data type
   * @param name
   * @param valueType
   * @param entityDataType
   */
  public EnumeratedAttributeType(String name, PropertyAttributeDefinition.ValueType valueType, DataType entityDataType)
  {
    _name = name;
    _valueType = valueType;
    // Sorted by element index and then string value, so two values sharing both count as
    // duplicates and the later add is dropped.
    _enumValues = new TreeSet<CustomEnumeratedValue>(new CustomEnumeratedValueComparator());
    _entityDataType = entityDataType;
  }
  
  /* (non-Javadoc)
   * @see blackboard.data.BbObject#getId()
   */
  public Id getId()
  {
    return _id;
  }

  /* (non-Javadoc)
   * @see blackboard.data.BbObject#getDataType()
   */
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Gets the type of value this represents
   */
  public PropertyAttributeDefinition.ValueType getValueType()
  {
    return _valueType;
  }

  /* (non-Javadoc)
   * @see blackboard.data.BbObject#setId(blackboard.persist.Id)
   */
  public void setId(Id id)
  {
    this._id = id;
  }

  /**
   * Sets the type of value this represents
   * @param valueType
   */
  public void setValueType(PropertyAttributeDefinition.ValueType valueType)
  {
    this._valueType = valueType;
  }

  /**
   * Gets the unique, symbolic name for this defintion
   */
  public String getName()
  {
    return _name;
  }

  /**
   * Sets the unique, symbolic name for this defintion
   * @param name
   */
  public void setName(String name)
  {
    this._name = name;
  }
  
  /**
   * Gets all CustomEnumeratedValues
   */
  public Set<CustomEnumeratedValue> getValues()
  {
    // Returns the live set, so changes a caller makes here affect this type.
    return _enumValues;
  }
  
  /**
   * Adds a set of CustomEnumeratedValues
   * @param values to add
   */
  public void addValues(Set<CustomEnumeratedValue> values)
  {
    _enumValues.addAll(values);
  }
  
  /**
   * Adds a new CustomEnumeratedValue
   * @param value to add
   */
  public void addValue(CustomEnumeratedValue value)
  {
    // A value with a null element index or null string value throws in the comparator once the set
    // already holds another value.
    _enumValues.add(value);
  }
  
  /**
   * Comparator for CustoEnumeratedValue.  First compares based on displayOrder 
   * field; ties are then broken based on {@link String#compareTo(String)} on the
   * stringValue (unlocalized) field.
   */
  public static class CustomEnumeratedValueComparator implements Comparator<CustomEnumeratedValue>, Serializable
  {
    private static final long serialVersionUID = 748489392331408947L;
    
    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(CustomEnumeratedValue o1, CustomEnumeratedValue o2)
    {
      // Nulls sort first; a null and a non-null value compare as -1 and 1.
      if (null == o1)
      {
        if (null == o2)
        {
          return 0;
        }
        return -1;
      }
      if (null == o2)
      {
        return 1;
      }
      // Example: indexes 1 and 2 give a negative result whatever the strings are; equal indexes
      // fall through to the string comparison.
      int bDisplayOrder = o1.getElementIndex().compareTo(o2.getElementIndex());
      if (0 != bDisplayOrder)
      {
        return bDisplayOrder;  // non-equality on displayOrder gets precedence.
      }
      return o1.getStringValue().compareTo(o2.getStringValue());
    }
  }

  /**
   * Gets the implementation class to use when handling this enumeration.
   * This can be null.
   */
  public String getImplementationClass()
  {
    return _implementationClass;
  }

  /**
   * Sets the implementation class to use when handling this enumeration.
   * This can be null.
   * @param implementationClass
   */
  public void setImplementationClass(String implementationClass)
  {
    this._implementationClass = implementationClass;
  }

  /**
   * Gets the entity type for which this EnumeratedAttributeType is valid.
   */
  public DataType getEntityDataType()
  {
    return _entityDataType;
  }

  /**
   * Sets the entity type for which this EnumeratedAttributeType is valid.
   * @param dataType
   */
  public void setEntityDataType(DataType dataType)
  {
    this._entityDataType = dataType;
  }
  
}
