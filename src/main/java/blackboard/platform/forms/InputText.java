/*
 * Single-line text field whose maximum length follows the attribute's value type: the constructor
 * maps UniqueId, ShortString and MediumString to the matching inherited length limits and throws
 * for any other type or an enumerated definition. Size is stored in the column count.
 */
package blackboard.platform.forms;

import blackboard.persist.metadata.PropertyAttributeDefinition;

public class InputText extends Field
{
  private static final long serialVersionUID = 3680024170142892823L;

  /**
   * Stays 255 only for instances made with the no-argument constructor; the definition constructor
   * replaces it in every accepted case and throws otherwise.
   */
  private int _maxLength = 255;

  public InputText()
  {
  }


  public InputText(PropertyAttributeDefinition def)
  {
    PropertyAttributeDefinition.ValueType valueType = def.getValueType();

    boolean bValid = false;
    switch(valueType)
    {
    case UniqueId:
      _maxLength = UNIQUE_ID_MAX;
      bValid = true;
      break;
    case ShortString:
      _maxLength = SHORT_STRING_MAX;
      bValid = true;
      break;
    case MediumString:
      _maxLength = MEDIUM_STRING_MAX;
      bValid = true;
      break;
    default:
      break;
    }

    setIsWritableOverride(!def.isExternal());
    if (!bValid || def.isEnumerated())
      throw new RuntimeException("The input tag cannot accept this type of attribute: " + valueType);
    setAttribute(def);
  }

  public int getSize()
  {
    return getCols();
  }
  
  public void setSize(int n)
  {
    setCols(n);
  }

  public int getMaxLength()
  {
    PropertyAttributeDefinition def = (PropertyAttributeDefinition)getAttribute();
    
    def.getValueType();
    
    return _maxLength;
  }

  public Field.FieldType getFieldType()
  {
    return Field.FieldType.InputText;
  }

}
