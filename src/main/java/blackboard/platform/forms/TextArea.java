/*
 * Multi-line text field for long or unbounded text: the definition constructor sets the maximum
 * length from the value type and the row count to DEFAULT_ROWS (12), and throws for other types or
 * enumerated definitions. The row and column accessors pass straight through to the inherited
 * ones.
 */
package blackboard.platform.forms;

import blackboard.persist.metadata.PropertyAttributeDefinition;

public class TextArea extends Field
{
  private static final long serialVersionUID = 1317763681344424025L;

  protected static final int DEFAULT_MAX_LENGTH = -1;
  protected static final int DEFAULT_ROWS = 12;

  /**
   * Protected and assigned directly by SpellcheckedText; holds -1 unless the value type sets a
   * limit.
   */
  protected int _maxLength = DEFAULT_MAX_LENGTH;

  public TextArea()
  {
  }


  public TextArea(PropertyAttributeDefinition def)
  {
    
    PropertyAttributeDefinition.ValueType valueType = def.getValueType();
    boolean bValid = false;
    switch(valueType)
    {
      case LongString:
        _maxLength = LONG_STRING_MAX;
        bValid = true;
        break;
      // Both are accepted but leave the maximum length at DEFAULT_MAX_LENGTH, -1.
      case FormattedText:
      case UnlimitedString:
        bValid = true;
        break;
      default:
        break;
    }

    if (!bValid || def.isEnumerated())
      throw new RuntimeException("The input tag cannot accept this type of attribute: " + valueType);
    setAttribute(def);
    
    setIsWritableOverride(!def.isExternal());
    setAttribute(def);
    setRows(DEFAULT_ROWS);
  }

  public int getCols()
  {
    return super.getCols();
  }
  
  public void setCols(int n)
  {
    super.setCols(n);
  }

  public int getRows()
  {
    return super.getRows();
  }

  public void setRows(int n)
  {
    super.setRows(n);
  }
  
  public int getMaxLength()
  {
    return _maxLength;
  }

  public Field.FieldType getFieldType()
  {
    return Field.FieldType.TextArea;
  }
}
