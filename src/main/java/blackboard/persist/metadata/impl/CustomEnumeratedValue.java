package blackboard.persist.metadata.impl;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.metadata.EnumeratedAttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.platform.intl.LocalizationUtil;

/**
 * CustomEnumeratedValue defines an enum value for a custom EnumeratedAttributeType.
 *
 */
public class CustomEnumeratedValue implements EnumeratedAttributeDefinition.EnumeratedValue
{
  /**
   * DataType for a CustomEnumeratedValue
   */
  public static final DataType DATA_TYPE = new DataType(CustomEnumeratedValue.class);
  private static final String RESOURCE_BUNDLE = "enum_attribute_value";
  
  private Id _id;
  private String _label;
  private String _stringValue;
  private PropertyAttributeDefinition.ValueType _valueType;
  private Id _enumeratedAttributeTypeId;
  private Integer _elementIndex;
  private boolean _isAvailable = true;
  
  /**
   * The localized label is looked up through the LocalizationUtil class, 
   * using the persistent label as the resource bundle key.
   * 
   * {@inheritDoc}
   */
  public String getLabel()
  {
    // The persistent label is the bundle key, so changing a stored label also changes which
    // localized text is shown.
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentLabel());
  }

  /**
   * {@inheritDoc}
   */
  public Object getEnumValue()
  {
    Object value = null;
    
    // A null value type makes this switch throw NullPointerException rather than
    // UnsupportedOperationException.
    switch(getValueType())
    {
      case ShortString:
      case MediumString:
        value = _stringValue;
        break;
      default:
        throw new UnsupportedOperationException("Currently only supports string enumerations, valueType was " + getValueType());
    }
    
    return value;
  }

  /**
   * {@inheritDoc}
   */
  public String getExternalString()
  {
    // Throws for non-string value types, and throws NullPointerException when the string value is
    // null.
    return getEnumValue().toString();
  }
    
  
  //Persistant members
  
  /* (non-Javadoc)
   * @see blackboard.data.BbObject#getId()
   */
  public Id getId()
  {
    return _id;
  }

  /**
   * Gets the id of the EnumeratedAttributeType that defines this value.
   */
  public Id getEnumeratedAttributeTypeId()
  {
    return _enumeratedAttributeTypeId;
  }

  /**
   * Gets the type of value that this represents.
   */
  public PropertyAttributeDefinition.ValueType getValueType()
  {
    return _valueType;
  }

  /**
   * Sets the id of the EnumeratedAttributeType that defines this value.
   * @param enumeratedAttributeTypeId
   */
  public void setEnumeratedAttributeTypeId(Id enumeratedAttributeTypeId)
  {
    this._enumeratedAttributeTypeId = enumeratedAttributeTypeId;
  }

  /**
   * Sets the value; only string value types are supported.
   */
  public void setEnumValue(Object enumValue)
  {
    // Set the value type before calling this, or the switch fails; a non-String argument throws
    // ClassCastException.
    switch(getValueType())
    {
      case ShortString:
      case MediumString:
        this._stringValue = (String)enumValue;
        break;
      default:
        throw new UnsupportedOperationException("Currently only supports string enumerations, valueType was " + getValueType());
    }
  }


  /* (non-Javadoc)
   * @see blackboard.data.BbObject#getDataType()
   */
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /* (non-Javadoc)
   * @see blackboard.data.BbObject#setId(blackboard.persist.Id)
   */
  public void setId(Id id)
  {
    this._id = id;
  }

  /**
   * Sets the label for this CustomEnumeratedValue.
   * The label is a key in the localized resource bundle for this enumeration.
   */
  public void setLabel(String label)
  {
    // Stores the key exactly as given, so getLabel later returns the localized text, not this
    // argument.
    setPersistentLabel(label);
  }

  /**
   * Sets the persistent label.  To get the localized label, it should still be 
   * called from getLabel.
   */
  public void setPersistentLabel(String label)
  {
    this._label = label;
  }

  /**
   * Gets the persistent label.  To get the localized label, it should still be 
   * called from getLabel.
   */
  public String getPersistentLabel()
  {
    return _label;
  }

  /**
   * Sets the type of value that this represents.
   * @param valueType
   */
  public void setValueType(PropertyAttributeDefinition.ValueType valueType)
  {
    this._valueType = valueType;
  }

  /**
   * Gets the value of this constant
   */
  public String getStringValue()
  {
    return _stringValue;
  }

  /**
   * Sets the value of this constant
   * @param stringValue
   */
  public void setStringValue(String stringValue)
  {
    this._stringValue = stringValue;
  }

  /**
   * Gets the position in list
   */
  public Integer getElementIndex()
  {
    return _elementIndex;
  }

  /**
   * Sets the position in list
   * @param elementIndex
   */
  public void setElementIndex(Integer elementIndex)
  {
    this._elementIndex = elementIndex;
  }

  /**
   * @see EnumeratedAttributeDefinition.EnumeratedValue#isAvailable()
   */
  public boolean isAvailable()
  {
    return _isAvailable;
  }

  /**
   * Sets whether this value is available.
   */
  public void setAvailable(boolean isAvailable)
  {
    this._isAvailable = isAvailable;
  }

}
