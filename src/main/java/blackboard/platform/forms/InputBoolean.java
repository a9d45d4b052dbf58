/*
 * Builds a Boolean form field from a property attribute. Enumerated attributes are rejected, and
 * the stored writable flag is set only for attributes that are not external.
 */
package blackboard.platform.forms;

import blackboard.persist.metadata.PropertyAttributeDefinition;

public class InputBoolean extends Field
{
  private static final long serialVersionUID = 6684558328070889181L;


  public InputBoolean() 
  {
    
  }
  
  public InputBoolean(PropertyAttributeDefinition attribute) 
  {
    if ( attribute.isEnumerated() ) 
      throw new RuntimeException("The calendar tag cannot accept an enumerated attribute.");
    
    // getIsWritable still also requires the attribute itself to be writable.
    setIsWritableOverride(!attribute.isExternal());
    
    setAttribute(attribute);
  }
  
  /* (non-Javadoc)
   * blackboard.platform.forms.Field#getFieldType()
   */
  @Override
  public FieldType getFieldType()
  {
    return FieldType.Boolean;
  }

}
