/*
 * Form field for long-valued property attributes, built from a non-enumerated definition whose
 * external flag decides the writable override; setSize and getSize read and write the inherited
 * column count.
 */
package blackboard.platform.forms;

import blackboard.persist.metadata.PropertyAttributeDefinition;

public class InputLong extends Field
{
  private static final long serialVersionUID = 7280113764167071781L;

  public InputLong()
  {
  }


  public InputLong(PropertyAttributeDefinition def)
  {
    if (def.isEnumerated())
      throw new RuntimeException("The long tag cannot accept an enumerated attribute.");
    setIsWritableOverride(!def.isExternal());
    setAttribute(def);
  }

  public Field.FieldType getFieldType()
  {
    return Field.FieldType.Long;
  }

  public int getSize()
  {
    return getCols();
  }
  
  public void setSize(int n)
  {
    setCols(n);
  }

}
