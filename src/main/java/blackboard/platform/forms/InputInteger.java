/*
 * Form field for integer property attributes, built from a non-enumerated definition whose
 * external flag decides the writable override; setSize and getSize read and write the inherited
 * column count.
 */
package blackboard.platform.forms;

import blackboard.persist.metadata.PropertyAttributeDefinition;

public class InputInteger extends Field
{
  private static final long serialVersionUID = -4673878896372046177L;

  public InputInteger()
  {
  }


  public InputInteger(PropertyAttributeDefinition def)
  {
    if (def.isEnumerated())
      throw new RuntimeException("The number tag cannot accept an enumerated attribute.");
    setIsWritableOverride(!def.isExternal());
    setAttribute(def);
  }

  public Field.FieldType getFieldType()
  {
    return Field.FieldType.Integer;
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
