/*
 * Drop-down field that only accepts enumerated property definitions; getValues casts the bound
 * attribute to EnumeratedAttributeDefinition and returns its enumerated values as the options.
 * Size maps to the row count.
 */
package blackboard.platform.forms;

import blackboard.persist.metadata.EnumeratedAttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;

import java.util.Set;

public class Select extends Field
{
  private static final long serialVersionUID = 7753043021430028542L;

  public Select()
  {
  }

  /**
   * SelectBox calls this constructor through super(def), so the checks here also run for it.
   */
  public Select(PropertyAttributeDefinition def)
  {
    if (!def.isEnumerated())
      throw new RuntimeException("The select tag can only accept an enumerated attribute.");
    setIsWritableOverride(!def.isExternal());
    setAttribute(def);
  }

  public int getSize()
  {
    return getRows();
  }
  
  public void setSize(int n)
  {
    setRows(n);
  }

  public Field.FieldType getFieldType()
  {
    return Field.FieldType.Select;
  }

  public Set<EnumeratedAttributeDefinition.EnumeratedValue> getValues ()
  {
    return ((EnumeratedAttributeDefinition)getAttribute()).getEnumeratedValues();
  }
  
}
