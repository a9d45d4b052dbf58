/*
 * Hidden form field: its constructor binds any definition, enumerated included, and sets no
 * writable override. Size maps to the row count, and getMaxLength reports Integer.MAX_VALUE.
 */
package blackboard.platform.forms;

import blackboard.persist.metadata.PropertyAttributeDefinition;

public class InputHidden extends Field
{
  private static final long serialVersionUID = 1385738834125202909L;

  public InputHidden()
  {
  }

  public InputHidden(PropertyAttributeDefinition def)
  {
    setAttribute(def);
  }
  
  public int getSize()
  {
    return getRows();
  }

  public int getMaxLength()
  {
    return Integer.MAX_VALUE;
  }
  

  public void setSize(int n)
  {
    setRows(n);
  }
  
  public Field.FieldType getFieldType()
  {
    return FieldType.InputHidden;
  }

}
