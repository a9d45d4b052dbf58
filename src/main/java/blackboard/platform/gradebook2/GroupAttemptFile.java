/*
 * Represents one file attached to a group attempt, read from the group_attempt_files_vw view, with
 * its name, optional link name, size, type, modification date, stored file id and action. The file
 * type distinguishes student, instructor-notes and feedback files, and it also supplies the folder
 * name that getUrl puts into the path. getUrl builds the file's web path under the web root of the
 * course in the current context. The nested enum maps the stored action to an AttemptFile.Action.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.util.UrlUtil;

import java.util.Calendar;

@Table("group_attempt_files_vw")
public class GroupAttemptFile extends AbstractIdentifiable implements SubmissionAttemptFile
{
  public static final DataType DATA_TYPE = new DataType(GroupAttemptFile.class);

  /**
   * Path segment placed after attempt in the paths built by getUrl.
   */
  public static final String GROUP_ATTEMPT_PREFIX = "grp";

  @Column("group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  private Id _groupAttemptId;

  @Column(value = "file_name", multiByte = true)
  private String _name;
  
  @Column(value = "link_name", multiByte = true)
  private String _linkName;

  @Column("file_size")
  private long _size;

  @Column("file_type")
  private AttemptFileType _fileType;

  @Column("dtmodified")
  private Calendar _modifiedDate;

  @Column("files_pk1")
  @RefersTo(ContentFile.class)
  private Id _fileId;

  @Column("file_action")
  private AttemptFileAction _fileAction;
  /**
   * The stored values are listed with the same order and spelling as the constants. Each constant
   * wraps the AttemptFile.Action of the same name, which getFileAction exposes.
   */
  @EnumValueMapping(values = {"LINK", "EMBED", "PACKAGE", "PORTFOLIO"})
  public static enum AttemptFileAction

  {

    LINK(AttemptFile.Action.LINK),

    EMBED(AttemptFile.Action.EMBED),

    PACKAGE(AttemptFile.Action.PACKAGE),

    PORTFOLIO(AttemptFile.Action.PORTFOLIO);

    private AttemptFile.Action _action;

    private AttemptFileAction(AttemptFile.Action action)

    {

      _action = action;

    }

    public AttemptFile.Action getAction()

    {

      return _action;

    }
  }
  
  @Column("bb_uuid")
  private String _bbUuid;

  
  public Id getFileId()
  {
    return _fileId;
  }

  public void setFileId(Id fileId)
  {
    this._fileId = fileId;
  }

  /**
   * @return the modifiedDate
   */
  public Calendar getModifiedDate()
  {
    return _modifiedDate;
  }

  /**
   * @param modifiedDate the modifiedDate to set
   */
  public void setModifiedDate(Calendar modifiedDate)
  {
    this._modifiedDate = modifiedDate;
  }

  public Id getGroupAttemptId()
  {
    return this._groupAttemptId;
  }

  public void setGroupAttemptId(Id id)
  {
    this._groupAttemptId = id;
  }

  @Override
  public String getName()
  {
    return this._name;
  }

  @Override
  public void setName(String name)
  {
    this._name = name;
  }

  /**
   * URL-encodes the stored name for use as a path segment; getUrl itself appends the name as
   * stored.
   */
  public String getEncodedName()
  {
    return UrlUtil.encodePathSafeUrl(_name);
  }

  @Override
  public long getSize()
  {
    return this._size;
  }

  @Override
  public void setSize(long size)
  {
    this._size = size;
  }

  public AttemptFileType getFileType()
  {
    return _fileType;
  }

  public void setFileType(AttemptFileType fileType)
  {
    this._fileType = fileType;
  }
  
  @Override
  public void setLinkName(String linkName)
  {
    this._linkName = linkName;
  }
  
  @Override
  public String getLinkName()
  {
    return this._linkName;
  }
  
  /**
   * Prefers the link name and falls back to the stored file name when no link name is set.
   */
  @Override
  public String getDisplayName()
  {
    return (this._linkName != null ? this._linkName : this._name);
  }
	
	@Override
	public String getBbUuid() {
	    return this._bbUuid;
	  }

	@Override
	public void setBbUuid(String name) {
	    this._bbUuid = name;
	  }

  public String getUrl()
  {
    Context context = ContextManagerFactory.getInstance().getContext();
    String webRoot = null;
    char slash = '/';
    CourseFileManager cMgr = (CourseFileManager)FileSystemServiceFactory.getInstance()
        .getFileManager(Course.DATA_TYPE);
    try
    {
      webRoot = cMgr.getWebRootDirectory(context.getCourse().getCourseId()) + "attempt" + slash + GROUP_ATTEMPT_PREFIX + slash + _groupAttemptId.toExternalString() + 
              slash + getFileType().getFolderName() + slash + _name;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
    return webRoot;
  }

  /**
   * Returns the AttemptFile.Action wrapped by the stored enum constant.
   */
  public AttemptFile.Action getFileAction()

  {

    return _fileAction.getAction();

  }

}
