/*
 * Select variant whose getSize returns DISPLAY_SIZE (-1) whatever was stored, while setSize still
 * writes the inherited row count.
 */
package blackboard.platform.forms;

import blackboard.persist.metadata.PropertyAttributeDefinition;

public class SelectBox extends Select
{
  private static final long serialVersionUID = -3831457375235634017L;

  static final int DISPLAY_ALL = -1;
  static final int DISPLAY_SIZE = -1;

  public SelectBox()
  {
    // Goes through the overridden setSize, so -1 is written into the row count.
    setSize(DISPLAY_SIZE);
  }

  public SelectBox(PropertyAttributeDefinition def)
  {
    super(def);
    if (!def.isEnumerated())
      throw new RuntimeException("The select tag can only accept an enumerated attribute.");
    setIsWritableOverride(!def.isExternal());
    setAttribute(def);
  }

  public int getSize()
  {
    return DISPLAY_SIZE;
  }
  
  public void setSize(int n)
  {
    setRows(n);
  }

  
  public Field.FieldType getFieldType()
  {
    return Field.FieldType.SelectBox;
  }
}
