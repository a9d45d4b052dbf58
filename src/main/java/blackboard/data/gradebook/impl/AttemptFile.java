package blackboard.data.gradebook.impl;

import blackboard.base.BbEnum;
import blackboard.data.BbFile;
import blackboard.data.BbObject;
import blackboard.data.registry.Registry;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.SubmissionAttemptFile;

import java.io.File;

/**
 * File attachment related to an Attempt.
 */
public class AttemptFile extends BbObject implements SubmissionAttemptFile
{
  private static final long serialVersionUID = 5301478093302709204L;
  public static final DataType DATA_TYPE = new DataType(AttemptFile.class);

  /**
   * Create an empty attempt file object.
   */
  public AttemptFile()
  {
    super();
    _bbAttributes.setBoolean(AttemptFileDef.IS_RECYCLED, false);
    _bbAttributes.setLong(AttemptFileDef.SIZE, 0);
    _bbAttributes.setBbEnum(AttemptFileDef.ACTION, Action.DEFAULT);
    _bbAttributes.setBbEnum(AttemptFileDef.FILE_TYPE, FileType.DEFAULT);

    _bbAttributes.setString(AttemptFileDef.NAME, null);
    _bbAttributes.setString(AttemptFileDef.LINK_NAME, null);
    _bbAttributes.setString(AttemptFileDef.BB_UUID, null);
    // The parent id starts as null, while the attempt id starts as UNSET_ID; getParentId uses the
    // safe getter to cover the null.
    _bbAttributes.setId(AttemptFileDef.PARENT_ID, null);
    _bbAttributes.setId(AttemptFileDef.ATTEMPT_ID, Id.UNSET_ID);
    // The registry is registered with no value; getRegistry returns whatever the attribute holds,
    // so it may be null until setRegistry is called.
    _bbAttributes.setObject(AttemptFileDef.REGISTRY);
  }

  /**
   * Create an AttemptFile from a BbFile.
   *
   * @param file BbFile to use as reference
   */
  public AttemptFile(BbFile file)
  {
    this();
    // Only the size is copied from the BbFile; the name, link name and uuid keep their empty
    // defaults.
    this.setSize(file.getSize());
  }

  /**
   * Creates new AttemptFile from a File.
   * @param file existing file
   * @throws IllegalArgumentException if the file does not exist
   */
  public AttemptFile(File file)
  {
    this();
    // A missing file is rejected with an IllegalArgumentException that carries no message; a null
    // File throws NullPointerException instead.
    if(!file.exists())
    {
      throw new IllegalArgumentException();
    }
    else
    {
      // length() is in bytes. The name is the last path segment only, for example "report.pdf" for
      // /tmp/x/report.pdf.
      this.setSize(file.length());
      this.setName(file.getName());
    }
  }

  /**
   * Gets the action associated with the file after submission.
   *
   * @return the action associated with this handle.
   */
  public Action getAction()
  {
    return (Action)_bbAttributes.getBbEnum(AttemptFileDef.ACTION);
  }

  /**
   * Sets the action associated with the file after submission.
   *
   * @param action the action associated with this handle.
   */
  public void setAction(Action action)
  {
    _bbAttributes.setBbEnum(AttemptFileDef.ACTION, action);
  }

  /**
   * Returns the file size
   *
   * @return long size of the file
   */
  @Override
  public long getSize()
  {
    return _bbAttributes.getSafeLong(AttemptFileDef.SIZE);
  }

  /**
   * Sets the file size
   *
   * @param size size of the file
   */
  @Override
  public void setSize(long size)
  {
    _bbAttributes.setLong(AttemptFileDef.SIZE, size);
  }

  /**
   * Returns the file's name.
   *
   * @return the file name.
   */
  @Override
  public String getName()
  {
    return _bbAttributes.getSafeString(AttemptFileDef.NAME);
  }

  /**
   * Sets the file name
   *
   * @param name name of the file
   */
  @Override
  public void setName(String name)
  {
    _bbAttributes.setString(AttemptFileDef.NAME, name);
  }

  /**
   * Returns the file's link name.
   *
   * @return the link name.
   */
  @Override
  public String getLinkName()
  {
    return _bbAttributes.getSafeString(AttemptFileDef.LINK_NAME);
  }

  /**
   * Sets the file's link name.
   *
   * @param name file name
   */
  @Override
  public void setLinkName(String name)
  {
    _bbAttributes.setString(AttemptFileDef.LINK_NAME, name);
  }

  /**
   * If this file was a link then returns the internal bbUuid for the link
   *
   * @return string, The link id.
   */
  @Override
  public String getBbUuid()
  {
    return _bbAttributes.getSafeString(AttemptFileDef.BB_UUID);
  }

  /**
   * If this file represents a link then set the internal bbUuid corresponding to the link.
   *
   * @param bbUuid id corresponding to a link
   */
  @Override
  public void setBbUuid(String bbUuid)
  {
    _bbAttributes.setString(AttemptFileDef.BB_UUID, bbUuid);
  }

  /**
   * Gets the parent id of this file if this file represents a link
   *
   * @return parent id.
   */
  public Id getParentId()
  {
    return _bbAttributes.getSafeId(AttemptFileDef.PARENT_ID);
  }

  /**
   * Sets the parent id of this file if this file represents a link
   *
   * @param id
   */
  public void setParentId(Id id)
  {
    _bbAttributes.setId(AttemptFileDef.PARENT_ID, id);
  }

  /**
   * Sets the corresponding attempt id
   *
   * @param id attempt id
   */
  public void setAttemptId(Id id)
  {
    _bbAttributes.setId(AttemptFileDef.ATTEMPT_ID, id);
  }

  /**
   * Returns the corresponding attempt id
   *
   * @return Id attempt id
   */
  public Id getAttemptId()
  {
    return _bbAttributes.getId(AttemptFileDef.ATTEMPT_ID);
  }

  /**
   * Gets the file type.
   *
   * @return the file type.
   */
  public FileType getFileType()
  {
    return (FileType)_bbAttributes.getBbEnum(AttemptFileDef.FILE_TYPE);
  }

  /**
   * Sets the file type.
   *
   * @param fileType
   */
  public void setFileType(FileType fileType)
  {
    _bbAttributes.setBbEnum(AttemptFileDef.FILE_TYPE, fileType);
  }

  /**
   * Returns the registry
   *
   * @return the registry.
   */
  public Registry getRegistry()
  {
    return (Registry)_bbAttributes.getObject(AttemptFileDef.REGISTRY);
  }

  /**
   * Sets the registry
   *
   * @param reg registry for this attempt file
   */
  public void setRegistry(Registry reg)
  {
    _bbAttributes.setObject(AttemptFileDef.REGISTRY, reg);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DataType getDataType()
  {
    return AttemptFile.DATA_TYPE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName()
  {
    // getSafeString returns an empty string when the link name is unset, so the name is used
    // whenever the link name is empty.
    String linkName = getLinkName();
    return linkName.length() > 0 ? linkName : getName();
  }

  /**
   * Typesafe enumeration for file type
   *
   */
  public static final class FileType extends BbEnum
  {
    private FileType(String enumFieldName)
    {
      super(enumFieldName);
    }

    /**
     * Return an array of FileType enum objects.
     *
     * @return array of FileType values
     * @see blackboard.base.BbEnum
     */
    public static FileType[] getValues()
    {
      return (FileType[])BbEnum.getValues(FileType.class);
    }

    /**
     * This method converts database string values into it's Typesafe enumeration form.
     *
     * @param externalString persistence string value that is saved in the database.
     * @return the corresponding FileType for the external string value.
     */
    public static FileType fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      return (FileType)BbEnum.fromExternalString(externalString, FileType.class);
    }

    /**
     * This method converts the field name value string into it's Typesafe enumeration form.
     *
     * @param fieldName persistence fieldName string value
     * @return the corresponding FileType for the field name.
     */
    public static FileType fromFieldName(String fieldName)
    {
      return (FileType)BbEnum.fromFieldName(fieldName, FileType.class);
    }

    /**
     * This type represents an attempt file is a student submission.
     * This is the default file type.
     */
    public static final FileType STUDENT = new FileType("STUDENT");

    /**
     * This type represents an attempt file is a Instructor comment.
     */
    public static final FileType INSTRUCTOR_COMMENTS = new FileType("INSTRUCTOR_COMMENTS");

    /**
     * This type represents an attempt file is a Instructor Note.
     */
    public static final FileType INSTRUCTOR_NOTES = new FileType("INSTRUCTOR_NOTES");
    /**
     * Default file type is STUDENT
     */
    public static final FileType DEFAULT = (FileType)defineDefault(FileType.STUDENT);
  }

  /**
   * Typesafe enumeration for action and type
   *
   */
  public static final class Action extends BbEnum
  {
    private Action(String enumFieldName)
    {
      super(enumFieldName);
    }

    /**
     * Return an array of Action enum objects.
     *
     * @return array of Action values
     * @see blackboard.base.BbEnum
     */
    public static Action[] getValues()
    {
      return (Action[])BbEnum.getValues(Action.class);
    }

    /**
     * This method converts database string values into it's Typesafe enumeration form.
     *
     * @param externalString persistence string value that is saved in the database.
     * @return the corresponding Action for the external string value.
     */
    public static Action fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      return (Action)BbEnum.fromExternalString(externalString, Action.class);
    }

    /**
     * This method converts the field name value string into it's Typesafe enumeration form.
     *
     * @param fieldName persistence fieldName string value
     * @return the corresponding Action for the field name.
     */
    public static Action fromFieldName(String fieldName)
    {
      return (Action)BbEnum.fromFieldName(fieldName, Action.class);
    }

    /**
     * This type represents the action to set the file as an HTML Link to the file.
     * This is the default action.
     */
    public static final Action LINK = new Action("LINK");

    /**
     * This type represents the action to embed the file in the HTML.
     */
    public static final Action EMBED = new Action("EMBED");

    /**
     * This type represents the package action.
     */
    public static final Action PACKAGE = new Action("PACKAGE");

    /**
     * This type represents the portfolio action.
     */
    public static final Action PORTFOLIO = new Action("PORTFOLIO");

    /**
     * Default action is a LINK
     */
    public static final Action DEFAULT = (Action)defineDefault(Action.LINK);
  }
}
