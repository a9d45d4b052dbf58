/*
 * A registry entry that adds a CanBeModified flag to the inherited key and value, storing it in
 * the same attribute set, and reports its own DataType for persistence.
 */
package blackboard.data.registry;

import blackboard.persist.DataType;

public class AdminSystemRegistryEntry extends RegistryEntry
{

  private static final long serialVersionUID = 8486130526986456166L;

  public static final DataType DATA_TYPE = new DataType(AdminSystemRegistryEntry.class);

  public AdminSystemRegistryEntry()
  {
    this(null, null);
  }

  public AdminSystemRegistryEntry(String strKey, String strValue)
  {
    super(strKey, strValue);
    // New entries start as modifiable until setCanBeModified(false) clears the flag.
    _bbAttributes.setBoolean("CanBeModified", true);
  }

  public boolean getCanBeModified()
  {
    return _bbAttributes.getSafeBoolean("CanBeModified");
  }

  public void setCanBeModified(boolean bCanBeModified)
  {
    _bbAttributes.setBoolean("CanBeModified", bCanBeModified);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

}
