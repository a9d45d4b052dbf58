/*
 * Builds a FilePicker form field from a relationship attribute. Enumerated attributes are
 * rejected, and the attribute's own writability is copied into the stored writable flag before the
 * attribute is bound.
 */
package blackboard.platform.forms;

import blackboard.persist.metadata.RelationshipAttributeDefinition;

public class FilePicker extends Field
{
  private static final long serialVersionUID = 5379404192231697620L;
  
  private static final String WIDTH = "12%";
  
  public FilePicker()
  {
  }
  
  public FilePicker(RelationshipAttributeDefinition relationshipAttributeDefinition)
  {
    if(relationshipAttributeDefinition.isEnumerated()) {
      throw new RuntimeException("The picker tag cannot accept an enumerated attribute.");
    }
    
    // getIsWritable still also checks that the attribute is not external and is writable.
    setIsWritableOverride(relationshipAttributeDefinition.isWritable());
    
    setAttribute(relationshipAttributeDefinition);
  }

  public String getWidth()
  {
    return WIDTH;
  }

  
  @Override
  public FieldType getFieldType()
  {    
    return FieldType.FilePicker;
  }

}
