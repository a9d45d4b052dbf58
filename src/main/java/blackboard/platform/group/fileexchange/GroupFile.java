/*
 * Maps one row of group_file_vw to a bean holding a group file's submitting course membership,
 * owning group, upload date, size, stored file name and display link name, filled through the
 * column annotations. The DAO passes DATA_TYPE when it reads back the generated key of a new file
 * row. getDownloadPath joins the group web root, the file's external id and its file name into an
 * encoded URL. getSubmitterLocaleName looks up the submitter's display name.
 */
package blackboard.platform.group.fileexchange;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.CourseMemberNamesCache;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.UrlUtil;

import java.util.Calendar;

/**
 * Represents a collaboration file
 *
 */
@Table(value = "group_file_vw")
public class GroupFile extends AbstractIdentifiable
{
  /**
   * Refers to a course membership, not a user; when null, getSubmitterLocaleName returns an empty
   * string.
   */
  @Column(value = "course_users_pk1")
  @RefersTo(value = CourseMembership.class)
  private Id _submitterId;

  @Column(value = "groups_pk1")
  @RefersTo(value = Group.class)
  private Id _groupId;

  @Column(value = "upload_date")
  private Calendar _uploadDate;

  @Column(value = "file_size")
  private long _size;

  /**
   * Stored name, used as the last segment of the download path; the link name is the name given at
   * upload.
   */
  @Column(value = "file_name", multiByte = true)
  private String _fileName;

  @Column(value = "link_name", multiByte = true)
  private String _linkName;

  public static final DataType DATA_TYPE = new DataType(GroupFile.class);

  public Id getSubmitterId()
  {
    return _submitterId;
  }

  public void setSubmitterId(Id id)
  {
    _submitterId = id;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public void setGroupId(Id id)
  {
    _groupId = id;
  }

  public Calendar getUploadDate()
  {
    return _uploadDate;
  }

  public void setUploadDate(Calendar date)
  {
    _uploadDate = date;
  }

  public long getSize()
  {
    return _size;
  }

  public void setSize(long size)
  {
    _size = size;
  }

  public String getFileName()
  {
    return _fileName;
  }

  public void setFileName(String name)
  {
    _fileName = name;
  }

  public String getLinkName()
  {
    return _linkName;
  }

  public void setLinkName(String name)
  {
    _linkName = name;
  }

  public String getDownloadPath()
  {
    // The course id comes from the current request context, not from this row, so the path is only
    // right while that context's course owns the group.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    try
    {
      blackboard.platform.filesystem.manager.GroupFileManager gMgr = (blackboard.platform.filesystem.manager.GroupFileManager)FileSystemServiceFactory.getInstance()
          .getFileManager(Group.DATA_TYPE);
      String path = gMgr.getWebRootDirectory(ctx.getCourseId(), _groupId);                   
      // For web root "<root>", file id external string "X" and file name "a b.pdf", this builds
      // "<root>/X/a b.pdf".
      path += ("/" + this.getId().toExternalString() + "/" + _fileName);
      // Encoding runs after the join so characters in the file name, such as spaces, are escaped
      // too.
      return UrlUtil.encodePathSafeUrl(path);
    }
    catch (FileSystemException e)
    {
      LogServiceFactory.getInstance().logError(
          "could not create download path for group file id:" + this.getId().toExternalString(),
          e);
    }
    // Reached only after a FileSystemException has been logged, so callers get an empty string
    // instead of an exception.
    return "";
  }

  public String getSubmitterLocaleName()
  {
    if (_submitterId == null)
    {
      return "";
    }
    return CourseMemberNamesCache.get().getLocaleName(_submitterId);
  }

}
