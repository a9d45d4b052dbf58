/*
 * A registry entry tied to a forum, keeping the forum Id next to the inherited key and value in
 * one attribute set and reporting its own DataType for persistence.
 */
package blackboard.data.registry;

import blackboard.persist.DataType;
import blackboard.persist.Id;

public class ForumRegistryEntry extends RegistryEntry
{
  private static final long serialVersionUID = -5885497308915747461L;

  public static final DataType DATA_TYPE = new DataType(ForumRegistryEntry.class);

  public ForumRegistryEntry()
  {
    this(null, null);
  }

  public ForumRegistryEntry(String strKey, String strValue)
  {
    super(strKey, strValue);
    // The Id stays unset until setForumId assigns the owning forum.
    _bbAttributes.setId("ForumId", Id.UNSET_ID);
  }

  public Id getForumId()
  {
    return (_bbAttributes.getSafeId("ForumId"));
  }

  public void setForumId(Id iForumId)
  {
    _bbAttributes.setId("ForumId", iForumId);
  }

  public DataType getDataType()
  {
    return (DATA_TYPE);
  }
}
