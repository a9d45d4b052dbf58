package blackboard.platform.forms;

import blackboard.persist.metadata.RelationshipAttributeDefinition;

/**
 * Renders a parent type picker, but does not do any checking
 * on the user selections.
 */
public class MultiTypedPicker extends Field
{
  private static final long serialVersionUID = 4952967562901145874L;

  private static final String WIDTH = "12%";

  public MultiTypedPicker()
  {
  }

  public MultiTypedPicker(RelationshipAttributeDefinition def)
  {
    if (def.isEnumerated())
      throw new RuntimeException("The picker tag cannot accept an enumerated attribute.");
    // Writability comes from the relationship definition, not from isExternal as in the
    // property-based fields.
    setIsWritableOverride(def.isWritable());
    setAttribute(def);
  }

  /**
   * A fixed width of 12% for every instance.
   */
  public String getWidth()
  {
    return WIDTH;
  }

  public FieldType getFieldType()
  {
    return FieldType.MultiTypedPicker;
  }
}
