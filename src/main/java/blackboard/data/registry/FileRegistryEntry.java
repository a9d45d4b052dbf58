/*
 * A registry entry tied to a file, keeping the file Id next to the inherited key and value in one
 * attribute set and reporting its own DataType for persistence.
 */
package blackboard.data.registry;

import blackboard.persist.DataType;
import blackboard.persist.Id;

public class FileRegistryEntry extends RegistryEntry
{
  private static final long serialVersionUID = 2835017172592899896L;

  public static final DataType DATA_TYPE = new DataType(FileRegistryEntry.class);

  public FileRegistryEntry()
  {
    this(null, null);
  }

  public FileRegistryEntry(String strKey, String strValue)
  {
    super(strKey, strValue);
    // The Id stays unset until setFileId assigns the owning file.
    _bbAttributes.setId("FileId", Id.UNSET_ID);
  }

  public Id getFileId()
  {
    return _bbAttributes.getSafeId("FileId");
  }

  public void setFileId(Id iFileId)
  {
    _bbAttributes.setId("FileId", iFileId);
  }

   @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

}
