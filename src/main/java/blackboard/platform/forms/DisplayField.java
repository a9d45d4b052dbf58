package blackboard.platform.forms;

import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.RelationshipAttributeDefinition;

/**
 * A DisplayField is solely for the purpose of displaying data. It is related to field but doesn't actually contain any
 * data, so the field is always non-required and non-writeable.
 * 
 * Field.isRelated() checks the field type to see if the field is related or not.
 */
public class DisplayField extends Field
{
  private static final long serialVersionUID = -3340151936477633593L;
  
  /**
   * Create a new DisplayField with default values
   */
  public DisplayField()
  {
  }
  
  /**
   * Create a new DisplayField with the given attribute
   * @param attr the property attribute to display
   */
  public DisplayField(PropertyAttributeDefinition attr)
  {
    // Only the attribute is set; the writable override stays at the false set by the base
    // constructor, and getIsWritable ignores it anyway.
    super.setAttribute(attr);
  }

  /**
   * Create a new DisplayField from this relationship
   * @param attr the relationship attribute to display
   */
  public DisplayField(RelationshipAttributeDefinition attr)
  {
    super.setAttribute(attr);
  }


  /**
   * Field's constructor stores this value under "fieldType" before any subclass field is set, so
   * it must be a constant that needs no instance state.
   */
  @Override
  public FieldType getFieldType()
  {
    return FieldType.DisplayField;
  }

  /**
   * A display field should never be required
   * @return false always
   */
  @Override
  public boolean getIsRequired()
  {
    return false;
  }
  

  /**
   * A display field should never be writeable
   * @return false always
   */
  @Override
  public boolean getIsWritable()
  {
    // Overrides the combined check, so the external and writable flags of the attribute are never
    // consulted for a display field.
    return false;
  }
}
