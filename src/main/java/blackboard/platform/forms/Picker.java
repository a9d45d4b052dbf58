/*
 * Field for a relationship attribute: the constructor rejects enumerated definitions and takes the
 * writable override straight from def.isWritable() rather than the external flag. getWidth returns
 * the fixed string "12%" for every instance.
 */
package blackboard.platform.forms;

import blackboard.persist.metadata.RelationshipAttributeDefinition;

/**
 * Field rendered as a picker for a relationship attribute.
 */
public class Picker extends Field
{
  private static final long serialVersionUID = 9127689493211963787L;

  private static final String WIDTH = "12%";

  public Picker()
  {
  }


  public Picker(RelationshipAttributeDefinition def)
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
    return FieldType.Picker;
  }
}
