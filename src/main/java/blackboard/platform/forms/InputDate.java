/*
 * Form field for date-valued property attributes: the constructor rejects enumerated definitions,
 * sets the writable override to the negation of the definition's external flag, then binds it;
 * getDateDelta returns 100 for every instance.
 */
package blackboard.platform.forms;

import blackboard.persist.metadata.PropertyAttributeDefinition;

public class InputDate extends Field
{
  private static final long serialVersionUID = -1494146565095881490L;

  private static final int DEFAULT_YEAR_DELTA = 100;

  public InputDate()
  {
  }

  public InputDate(PropertyAttributeDefinition def)
  {
    if (def.isEnumerated())
      throw new RuntimeException("The calendar tag cannot accept an enumerated attribute.");
    setIsWritableOverride(!def.isExternal());
    setAttribute(def);
  }

  public int getDateDelta()
  {
    return DEFAULT_YEAR_DELTA;
  }

  public Field.FieldType getFieldType()
  {
    return Field.FieldType.Date;
  }
}
