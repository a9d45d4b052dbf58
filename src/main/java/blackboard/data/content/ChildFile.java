package blackboard.data.content;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public class ChildFile extends BbObject
{

  /**
   * The basic persistence information for this class.
   */
  private static final long serialVersionUID = -4500800553858411350L;
  public static final DataType DATA_TYPE = new DataType(ChildFile.class);

  public ChildFile() {
    _bbAttributes.setBoolean(ChildFileDef.IS_RECYCLED, false);
    _bbAttributes.setLong(ChildFileDef.SIZE, 0L);
    _bbAttributes.setBbEnum(ChildFileDef.ACTION, Action.DEFAULT);
    _bbAttributes.setString(ChildFileDef.NAME, null);
    _bbAttributes.setString(ChildFileDef.LINK_NAME, null);
    // Unlike the content id in ContentFile, the parent id starts as null; getParentId reads it
    // through the safe getter.
    _bbAttributes.setId(ChildFileDef.PARENT_ID, null);
    // Stored under the ContentFileDef key because ChildFileDef has no storage type key; the
    // default comes from AbstractContentFile.
    _bbAttributes.setBbEnum(ContentFileDef.STORAGE_TYPE,
                            AbstractContentFile.StorageType.DEFAULT);
  }

  public Action getAction()
  {
    return (Action) _bbAttributes.getBbEnum(ChildFileDef.ACTION);
  }

  public void setAction(Action action)
  {
    _bbAttributes.setBbEnum(ChildFileDef.ACTION, action);
  }

  /**
   * Get the size of this file.
   * @return the size of this file
   */
  public long getSize() {
     return _bbAttributes.getSafeLong(ChildFileDef.SIZE);
  }

  /**
   * Set the size of this file.
   * @param size The size to set
   */
  public void setSize(long size) {
     _bbAttributes.setLong(ChildFileDef.SIZE, size);
  }

  /**
   * Get the name of this file.
   * @return the name of this file
   */
  public String getName() {
     return _bbAttributes.getSafeString(ChildFileDef.NAME);
  }

  /**
   * Set the name of this file.
   * @param strName The name to set
   */
  public void setName(String strName) {
     _bbAttributes.setString(ChildFileDef.NAME, strName);
  }

  /**
   * Get the presentation name of this file.
   * @return the name of this file
   */
  public String getLinkName() {
     return _bbAttributes.getSafeString(ChildFileDef.LINK_NAME);
  }

  /**
   * Set the presentation name of this file.
   * @param strLinkName The name to set
   */
  public void setLinkName(String strLinkName) {
     _bbAttributes.setString(ChildFileDef.LINK_NAME, strLinkName);
  }

  /**
   * getParentId
   *
   * @see blackboard.data.content.ChildFileDef#PARENT_ID
   */
  public Id getParentId()
  {
    return _bbAttributes.getSafeId(ChildFileDef.PARENT_ID);
  }

  /**
   * setParentId
   *
   * @see blackboard.data.content.ChildFileDef#PARENT_ID
   */
  public void setParentId(Id iParentId)
  {
    _bbAttributes.setId(ChildFileDef.PARENT_ID, iParentId);
  }

  public static final class Action extends BbEnum
  {
    public static final Action BROKEN_IMAGE = new Action("BROKEN_IMAGE");

    /**
     * BROKEN_IMAGE is the only value, so it is also the default.
     */
    public static final Action DEFAULT = (Action) defineDefault(BROKEN_IMAGE);

    private Action(String enumFieldName)
    {
       super(enumFieldName);
    }

    public static Action[] getValues()
    {
      return (Action[])BbEnum.getValues(Action.class);
    }

    public static Action fromExternalString(String externalString)
       throws IllegalArgumentException
    {
      return (Action) BbEnum.fromExternalString(externalString, Action.class);
    }
 }

  public DataType getDataType() {
    return DATA_TYPE;
  }

}
