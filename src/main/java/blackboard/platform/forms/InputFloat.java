/*
 * Form field for floating-point property attributes, built from a non-enumerated definition whose
 * external flag decides the writable override; setSize and getSize read and write the inherited
 * column count.
 */
package blackboard.platform.forms;

import blackboard.persist.metadata.PropertyAttributeDefinition;

public class InputFloat extends Field
{
  private static final long serialVersionUID = 7892913567223420710L;

  public InputFloat()
  {
  }


  public InputFloat(PropertyAttributeDefinition def)
  {
    if (def.isEnumerated())
      throw new RuntimeException("The float tag cannot accept an enumerated attribute.");
    setIsWritableOverride(!def.isExternal());
    setAttribute(def);
  }

  @Override
  public Field.FieldType getFieldType()
  {
    return Field.FieldType.Float;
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
