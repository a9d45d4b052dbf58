/*
 * Date-and-time field that inherits the constant date delta and reports DateTime as its type.
 */
package blackboard.platform.forms;

import blackboard.persist.metadata.PropertyAttributeDefinition;

public class InputDateTime extends InputDate
{
  private static final long serialVersionUID = -9022277069707598656L;

  public InputDateTime()
  {
  }

  /**
   * The implicit super call is the empty InputDate constructor, so the enumerated check and
   * binding happen here.
   */
  public InputDateTime(PropertyAttributeDefinition def)
  {
    if (def.isEnumerated())
      throw new RuntimeException("The date/time tag cannot accept an enumerated attribute.");
    setIsWritableOverride(!def.isExternal());
    setAttribute(def);
  }

  public Field.FieldType getFieldType()
  {
    return Field.FieldType.DateTime;
  }
}
