package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.util.StringUtil;

import java.io.File;

public class AssessmentFileManager extends AbstractFileManager
{
  public static final String ASSESSMENT_DIR = "assessment";
  @Override
  public File getRootDirectory(Id crsId) throws FileSystemException
  {
    // A null or unset id is rejected here so the course manager is never asked for a root it
    // cannot resolve.
    if((crsId == null) || (!crsId.getIsSet())) {
      throw new FileSystemException("Invalid Course Id:" + crsId);
    }
    // The result is always the course root plus "assessment"; nothing is created on disk.
    File result = new File(getCourseFileManager().getRootDirectory(crsId),
                               ASSESSMENT_DIR);
    return result;
  }//getRootDirectory

  public File getRootDirectory(String courseId) throws FileSystemException
  {
    // StringUtil.isEmpty covers both null and the empty course id.
    if(StringUtil.isEmpty(courseId)) {
      throw new FileSystemException("Invalid Course Id:" + courseId);
    }

    File result = new File(getCourseFileManager().getRootDirectory(courseId), ASSESSMENT_DIR);

    return result;
  }

  @Override
  public String getWebRootDirectory(Id crsId)
    throws FileSystemException
  {
    if((crsId == null) || (!crsId.getIsSet())) {
      throw new FileSystemException("Invalid Course Id:" + crsId);
    }

    // The course web root is appended without adding a slash, so that value must already end in
    // '/'; the result ends in "assessment/".
    StringBuilder wBuffer = new StringBuilder();
    wBuffer.append(getCourseFileManager().getWebRootDirectory(crsId));
    wBuffer.append(AssessmentFileManager.ASSESSMENT_DIR);
    wBuffer.append('/');
    return wBuffer.toString();
  }//getWebRootDirectory

  public String getWebRootDirectory(String courseId) throws FileSystemException
  {
    if(StringUtil.isEmpty(courseId)) {
      throw new FileSystemException("Invalid Course Id:" + courseId);
    }
    StringBuilder wBuffer = new StringBuilder();
    wBuffer.append(getCourseFileManager().getWebRootDirectory(courseId));
    wBuffer.append(AssessmentFileManager.ASSESSMENT_DIR);
    wBuffer.append('/');

    return wBuffer.toString();
  }

  /**
   * This method returns the repository location for the folder identified
   * by 'fileGuid' in the assessment section
   *
   * @param crsId
   *            The course id object
   * @param fileGuid
   *            The folder's GUID
   * @return The File object pointing at 'fileGuid' folder
   */
  public File getRootDirectory(Id crsId, String fileGuid) throws FileSystemException
  {
    // Only the GUID is checked here; the course id is checked by the one-argument overload.
    if(StringUtil.isEmpty(fileGuid)) {
      throw new FileSystemException("Invalid File GUID:" + fileGuid);
    }
    File result = new File(getRootDirectory(crsId), fileGuid);
    return result;
  }//getRootDirectory

  public String getWebRootDirectory(Id crsId, String fileGuid)
    throws FileSystemException
  {
    // Same rule as StringUtil.isEmpty, written out inline.
    if((fileGuid == null) || (fileGuid.length() == 0)) {
      throw new FileSystemException("Invalid File GUID:" + fileGuid);
    }
    StringBuilder sb = new StringBuilder();
    sb.append(getWebRootDirectory(crsId));
    sb.append(fileGuid);
    sb.append('/');
    return sb.toString();
  }//getWebRootDirectory

  /**
   * This method returns the repository location for the assignment directory
   * identified by 'assignmentId' under the assessment section
   *
   * @param crsId
   *            The course id object
   * @param assignmentId
   *            The assignment's id
   * @return The File object pointing at 'assignmentId' folder
   */
  public File getAssignmentDirectory(Id crsId, Id assignmentId) throws FileSystemException
  {
    // Assignment folders are named by the external string of the id, so an unset id has no folder
    // name.
    if ((assignmentId == null) || !assignmentId.isSet()) {
      throw new FileSystemException("Invalid Assignment Id: " + assignmentId);
    }
    File result = new File(getRootDirectory(crsId), assignmentId.toExternalString());
    return result;
  }//getAssignmentDirectory

  /**
   * This method returns the directory identified by 'fileGuid' under the
   * assignment directory
   */
  public File getAssignmentDirectory(Id crsId, Id assignmentId, String fileGuid)
    throws FileSystemException
  {
    if((fileGuid == null) || (fileGuid.length() == 0)) {
      throw new FileSystemException("Invalid File GUID:" + fileGuid);
    }

    // The trailing separator becomes part of the name and is dropped by File's path normalization.
    File result = new File(getAssignmentDirectory(crsId, assignmentId),
                           fileGuid + File.separatorChar);
    return result;
  }
}
