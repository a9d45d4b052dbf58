/*
 * Form field for time-valued property attributes: rejects enumerated definitions, derives the
 * writable override from the external flag, and reports Time as its type.
 */
package blackboard.platform.forms;

import blackboard.persist.metadata.PropertyAttributeDefinition;

public class InputTime extends Field
{
  private static final long serialVersionUID = -8657807768207946150L;

  public InputTime()
  {
  }

  public InputTime(PropertyAttributeDefinition def)
  {
    if (def.isEnumerated())
      throw new RuntimeException("The time tag cannot accept an enumerated attribute.");
    setIsWritableOverride(!def.isExternal());
    setAttribute(def);
  }

  public Field.FieldType getFieldType()
  {
    return Field.FieldType.Time;
  }

}
