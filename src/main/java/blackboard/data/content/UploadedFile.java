/*
 * Describes a file attached to an upload: parent id, name, size in bytes, action, link name, a
 * BbUuid string and a recycled flag. Each is stored in the inherited attribute map under an
 * UploadedFileDef key. The constructor gives every field except BbUuid a starting value. The
 * nested Action type fixes the allowed values of the file action and defaults to LINK.
 */
package blackboard.data.content;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * 与上传关联的文件的可继承类。
 */
@PublicAPI
public class UploadedFile
    extends BbObject
    implements UploadedFileDef
{
  private static final long serialVersionUID = -7701260962549185904L;

  public static final DataType DATA_TYPE = new DataType(UploadedFile.class);

  public UploadedFile()
  {
    setParentId(null);
    setFileName(null);
    setFileSize(0);
    // New files start with Action.DEFAULT, which is LINK.
    setFileAction(UploadedFile.Action.DEFAULT);
    setLinkName(null);
    setRecycled(false);
  }

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getParentId()
  {
    return _bbAttributes.getSafeId(PARENT_ID);
  }

  public void setParentId(Id parentId)
  {
    _bbAttributes.setId(PARENT_ID, parentId);
  }

  public String getFileName()
  {
    return _bbAttributes.getSafeString(FILE_NAME);
  }

  public void setFileName(String fileName)
  {
    _bbAttributes.setString(FILE_NAME, fileName);
  }

  public long getFileSize()
  {
    return _bbAttributes.getSafeLong(FILE_SIZE);
  }

  public void setFileSize(long fileSize)
  {
    _bbAttributes.setLong(FILE_SIZE, fileSize);
  }

  public UploadedFile.Action getFileAction()
  {
    // The attribute map returns a generic BbEnum, so the value is cast back to Action.
    return (UploadedFile.Action)_bbAttributes.getBbEnum(FILE_ACTION);
  }

  public void setFileAction(UploadedFile.Action fileAction)
  {
    _bbAttributes.setBbEnum(FILE_ACTION, fileAction);
  }

  public String getLinkName()
  {
    return _bbAttributes.getSafeString(LINK_NAME);
  }

  public void setLinkName(String linkName)
  {
    _bbAttributes.setString(LINK_NAME, linkName);
  }

  
  public String getBbUuid()
  {
    return _bbAttributes.getSafeString(BB_UUID);
  }

  
  public void setBbUuid(String name)
  {
    _bbAttributes.setString(BB_UUID, name);
  }

  public boolean isRecycled()
  {
    return _bbAttributes.getSafeBoolean(RECYCLED);
  }

  public void setRecycled(boolean recycled)
  {
    _bbAttributes.setBoolean(RECYCLED, recycled);
  }


  /**
   * Fixed set of file-action values built on BbEnum; the private constructor means only the
   * constants declared here exist.
   */
  public static final class Action extends BbEnum
  {
    public static final UploadedFile.Action BROKEN_IMAGE = new UploadedFile.Action("BROKEN_IMAGE");
    public static final UploadedFile.Action EMBED = new UploadedFile.Action("EMBED");
    public static final UploadedFile.Action INSTITUION = new UploadedFile.Action("INSTITUION");
    public static final UploadedFile.Action LINK = new UploadedFile.Action("LINK");
    public static final UploadedFile.Action PACKAGE = new UploadedFile.Action("PACKAGE");
    public static final UploadedFile.Action PORTFOLIO = new UploadedFile.Action("PORTFOLIO");
    /**
     * Registers LINK as the default through defineDefault. It must be declared after LINK, since
     * static fields initialize in order and LINK would still be null otherwise.
     */
    public static final UploadedFile.Action DEFAULT = (Action)defineDefault(UploadedFile.Action.LINK);

    private Action(String enumFieldName)
    {
      super(enumFieldName);
    }

    /**
     * Casts BbEnum's list of the registered Action constants to an Action array.
     */
    public static UploadedFile.Action[] getValues()
    {
      return (UploadedFile.Action[])BbEnum.getValues(UploadedFile.Action.class);
    }

    /**
     * Maps an external string to the matching constant through BbEnum, and declares
     * IllegalArgumentException for callers to handle.
     */
    public static UploadedFile.Action fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      return (UploadedFile.Action)BbEnum.fromExternalString(externalString, UploadedFile.Action.class);
    }

    public static UploadedFile.Action fromFieldName(String fieldName)
    {
      return (UploadedFile.Action)BbEnum.fromFieldName(fieldName, UploadedFile.Action.class);
    }
  }
}
