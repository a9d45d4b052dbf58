/*
 * Text-area field for spell-checked text: besides LongString, which takes LONG_STRING_MAX, it
 * accepts MediumString with MEDIUM_STRING_MAX. FormattedText and UnlimitedString keep the
 * inherited -1 limit; other types or enumerated definitions throw.
 */
package blackboard.platform.forms;

import blackboard.persist.metadata.PropertyAttributeDefinition;

public class SpellcheckedText extends TextArea
{
  private static final long serialVersionUID = -6422724569516388089L;

  public SpellcheckedText()
  {
  }


  /**
   * The implicit super call is the empty TextArea constructor, so every check and the row default
   * are applied here.
   */
  public SpellcheckedText(PropertyAttributeDefinition def)
  {

    PropertyAttributeDefinition.ValueType valueType = def.getValueType();

    boolean bValid = false;
    switch(valueType)
    {
      case MediumString:
        _maxLength = MEDIUM_STRING_MAX;
        bValid = true;
        break;
      case LongString:
        _maxLength = LONG_STRING_MAX;
        bValid = true;
        break;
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

  public Field.FieldType getFieldType()
  {
    return Field.FieldType.SpellcheckedText;
  }
}
