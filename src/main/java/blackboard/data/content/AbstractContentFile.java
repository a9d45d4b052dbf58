package blackboard.data.content;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.FileAttachment;
import blackboard.persist.Id;
import blackboard.platform.validation.constraints.Length;

/**
 * Abstract content file data object. This class contains field definitions
 * common to both the ContentFile and the Registry persistent objects.
 */
public abstract class AbstractContentFile extends BbObject implements FileAttachment
{
  private static final long serialVersionUID = -1689559082813740039L;

  /**
   * Constructor.
   */
  public AbstractContentFile()
  {
    // Every attribute gets a value here so getters never meet an unset key; subclasses build on
    // these defaults.
    _bbAttributes.setBoolean(ContentFileDef.IS_RECYCLED, false);
    _bbAttributes.setLong(ContentFileDef.SIZE, 0L);
    // Defaults to LOCAL through StorageType.DEFAULT, so a new file is treated as local until a
    // caller sets CS.
    _bbAttributes.setBbEnum(ContentFileDef.STORAGE_TYPE, StorageType.DEFAULT);
    _bbAttributes.setBbEnum(ContentFileDef.ACTION, ContentFile.Action.DEFAULT);
    _bbAttributes.setString(ContentFileDef.NAME, null);
    _bbAttributes.setString(ContentFileDef.LINK_NAME, null);
    // UNSET_ID rather than null marks a file not yet tied to any Content.
    _bbAttributes.setId(ContentFileDef.CONTENT_ID, Id.UNSET_ID);

  }

  /**
   * Get the storage type of the file. Whether it is in Local or CS store
   *
   * @return StorageType of the file.
   */
  public StorageType getStorageType()
  {
    return (StorageType)_bbAttributes.getBbEnum(ContentFileDef.STORAGE_TYPE);
  }

  /**
   * Set the storage type of the file.
   *
   * @param storageType
   */
  public void setStorageType(StorageType storageType)
  {
    _bbAttributes.setBbEnum(ContentFileDef.STORAGE_TYPE, storageType);
  }

  /**
   * Get the size of this file.
   *
   * @return the size of this file
   */
  public long getSize()
  {
    // The safe getter is used so a missing size reads as a number instead of failing.
    return _bbAttributes.getSafeLong(ContentFileDef.SIZE);
  }

  /**
   * Set the size of this file.
   *
   * @param size The size to set
   */
  public void setSize(long size)
  {
    _bbAttributes.setLong(ContentFileDef.SIZE, size);
  }

  /**
   * Get the name of this file. If this is a PACKAGE, it will be the path.
   *
   * @return the name of this file
   */
  @Length(max = 500, message="content.file.filename.length")
  public String getName()
  {
    // Safe getter; callers get a string even though the constructor stores null for the name.
    return _bbAttributes.getSafeString(ContentFileDef.NAME);
  }

  /**
   * Set the name of this file.
   *
   * @param strName The name to set
   */
  public void setName(String strName)
  {
    _bbAttributes.setString(ContentFileDef.NAME, strName);
  }

  /**
   * Get the presentation name of this file.
   *
   * @return the name of this file
   */
  @Length(max = 255, message="content.file.linkname.length")
  public String getLinkName()
  {
    return _bbAttributes.getSafeString(ContentFileDef.LINK_NAME);
  }

  /**
   * Set the presentation name of this file.
   *
   * @param strLinkName The name to set
   */
  public void setLinkName(String strLinkName)
  {
    _bbAttributes.setString(ContentFileDef.LINK_NAME, strLinkName);
  }

  /**
   * Storage type of the file
   */
  public static final class StorageType extends BbEnum
  {
    /**
     * File is local
     */
    public static final StorageType LOCAL = new StorageType("LOCAL");
    /**
     * File is stored in CS
     */
    public static final StorageType CS = new StorageType("CS");
    /**
     * Default value
     */
    public static final StorageType DEFAULT = (StorageType) defineDefault(LOCAL);
    /**
     * Constructor
     * @param enumFieldName
     */
    private StorageType(String enumFieldName)
    {
      super(enumFieldName);
    }
    /**
     * Provides list of enum values for this class
     * @return Array of enum values
     */
    public static StorageType[] getValues()
    {
      // The cast holds because BbEnum.getValues is keyed by this class, so it returns StorageType
      // entries.
      return (StorageType[])BbEnum.getValues(StorageType.class);
    }
    /**
     * Returns enum object associated with an external string.
     * @param externalString
     * @return enum object associated with the external string
     * @throws IllegalArgumentException
     */
    public static StorageType fromExternalString(String externalString)
      throws IllegalArgumentException
    {
      // Throws IllegalArgumentException for a string that matches no StorageType value.
      return (StorageType)BbEnum.fromExternalString(externalString, StorageType.class);
    }
    /**
     * Returns enum object associated with internal field name
     * @param fieldName internal field name to look up
     * @return enum object associated with internal field name
     */
    public static StorageType fromFieldName(String fieldName)
    {
      return (StorageType)BbEnum.fromFieldName(fieldName, StorageType.class);
    }
  }
}
