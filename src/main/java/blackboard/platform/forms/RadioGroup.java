/*
 * Radio-button field that only accepts enumerated property definitions; getValues casts the bound
 * attribute to EnumeratedAttributeDefinition and returns its enumerated values as the options.
 * Size maps to the row count.
 */
package blackboard.platform.forms;

import blackboard.persist.metadata.EnumeratedAttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;

import java.util.Set;

public class RadioGroup extends Field
{
  private static final long serialVersionUID = -1634329291619641873L;

  public RadioGroup()
  {
  }

  /**
   * As with the other property-based fields, the writable override is the negation of
   * def.isExternal().
   */
  public RadioGroup(PropertyAttributeDefinition def)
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
  
  public void setSize(int size)
  {
    setRows(size);
  }

  
  public Field.FieldType getFieldType()
  {
    return FieldType.RadioGroup;
  }
  
  public Set<EnumeratedAttributeDefinition.EnumeratedValue> getValues ()
  {
    return ((EnumeratedAttributeDefinition)getAttribute()).getEnumeratedValues();
  }
}
