/*
 * Field for a relationship attribute shown as a string picker: rejects enumerated definitions,
 * takes the writable override from def.isWritable(), and returns a fixed "12%" width.
 */
package blackboard.platform.forms;

import blackboard.persist.metadata.RelationshipAttributeDefinition;

public class StringPicker extends Field
{
  private static final long serialVersionUID = -7572906876075983232L;

  private static final String WIDTH = "12%";

  public StringPicker()
  {
  }


  public StringPicker(RelationshipAttributeDefinition def)
  {
    if (def.isEnumerated())
      throw new RuntimeException("The picker tag cannot accept an enumerated attribute.");
    setIsWritableOverride(def.isWritable());
    setAttribute(def);
  }

  public String getWidth()
  {
    return WIDTH;
  }

  public FieldType getFieldType()
  {
    return FieldType.StringPicker;
  }
}
