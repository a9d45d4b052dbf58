package blackboard.platform.filesystem.manager;

import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.gradebook2.AttemptFileType;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.util.FileUtilEx;
import blackboard.util.URLUTF8Encoder;

import java.io.File;

/**
 * FileManager for Gradebook
 *
 */
@PublicAPI
public class GradebookFileManager extends AbstractFileManager
{

  /**
   * Obtain the location of the root directory for all gradebook content for a given course
   */
  public String getWebContentDirectory(Id crsId) throws FileSystemException
  {
    StringBuilder webContentDir = new StringBuilder();

    // Gives "/courses/1/<courseId>/gradebook/"; content paths are nested directly beneath it.
    webContentDir.append(getCourseFileManager().getWebRootDirectory(crsId));
    webContentDir.append("gradebook");
    webContentDir.append('/');

    return webContentDir.toString();
  }

  public String getWebContentDirectory(Id crsId, Id contentId) throws FileSystemException
  {
    StringBuilder sb = new StringBuilder();
    sb.append(getWebContentDirectory(crsId));
    sb.append(contentId.toExternalString());
    sb.append('/');

    return sb.toString();
  }

  /**
   * Obtain the location of the gradebook root directory for a given course
   */
  public File getGradebookDirectory(Id courseId) throws FileSystemException
  {
    // Rejects null or unset course Ids here, since the course lookup alone would give no clear
    // message.
    if (courseId == null || !courseId.isSet())
    {
      throw new FileSystemException("Invalid Course Id:" + courseId);
    }

    File result = new File(getCourseFileManager().getRootDirectory(courseId), "gradebook");
    return result;
  }

  /**
   * Obtain the location of the gradebook directory for a given course and attempt
   */
  public File getGradebookDirectory(Id courseId, Id attemptId) throws FileSystemException
  {

    // Only the attempt Id is checked here; the course Id is validated by the one-argument
    // overload.
    if (attemptId == null || !attemptId.isSet())
    {
      throw new FileSystemException("Invalid Attempt Id:" + attemptId);
    }

    File result = new File(getGradebookDirectory(courseId), attemptId.toExternalString());
    return result;
  }

  /**
   * Obtain the location of the gradebook directory for a uuid, and instructor attempt file directory for a given course
   * and attempt
   */
  public File getGradebookInstructorDirectory(Id courseId, Id attemptId, String fileGuid) throws FileSystemException
  {

    if (fileGuid == null || fileGuid.length() == 0)
    {
      throw new FileSystemException("Invalid File GUID:" + fileGuid);
    }

    // Example: GUID "g1" gives "<gradebook>/<attempt>/instructor/g1/".
    String localDirName = "instructor" + File.separatorChar + fileGuid + File.separatorChar;
    File result = new File(getGradebookDirectory(courseId, attemptId), localDirName);
    return result;
  }

  /**
   * Obtain the location of the gradebook directory for a uuid, and student attempt file directory for a given course
   * and attempt
   */
  public File getGradebookStudentDirectory(Id courseId, Id attemptId, String fileGuid) throws FileSystemException
  {

    if (fileGuid == null || fileGuid.length() == 0)
    {
      throw new FileSystemException("Invalid File GUID:" + fileGuid);
    }

    String localDirName = "student" + File.separatorChar + fileGuid + File.separatorChar;
    File result = new File(getGradebookDirectory(courseId, attemptId), localDirName);
    return result;
  }

  public String getWebAttemptDirectory(Id courseId, Id attemptId, AttemptFileType fileType) throws FileSystemException
  {

    String strAttemptFolder = attemptId.toExternalString();
    // Group attempts get a "grp/" prefix so their folders cannot clash with individual attempts
    // sharing an external string.
    if (attemptId.getDataType() == GroupAttempt.DATA_TYPE)
    {
      strAttemptFolder = "grp/" + attemptId.toExternalString();
    }
    return _getWebAttemptDirectory(courseId, strAttemptFolder, fileType.getFolderName());
  }

  private String _getWebAttemptDirectory(Id courseId, String attemptId, String attemptFolderName)
    throws FileSystemException
  {

    // Example: course "ABC", attempt "_7_1", folder "s" gives "/courses/1/ABC/attempt/_7_1/s/".
    String strWebAttemptDir = getCourseFileManager().getWebRootDirectory(courseId) + "attempt" + '/' + attemptId + '/'
        + attemptFolderName + '/';

    return strWebAttemptDir;
  }

  private String _getWebAttemptDirectory(String courseId, String attemptId, String attemptFolderName)
  {

    String strWebAttemptDir = getCourseFileManager().getWebRootDirectory(courseId) + "attempt" + '/' + attemptId + '/'
        + attemptFolderName + '/';

    return strWebAttemptDir;
  }

  /**
   * Obtain the location of the web accessible directory for a given course and attempt
   */
  public String getWebAttemptDirectory(Id courseId, Id attemptId, AttemptFile.FileType fileType)
    throws FileSystemException
  {

    String strAttemptFolder = attemptId.toExternalString();
    if (attemptId.getDataType() == GroupAttempt.DATA_TYPE)
    {
      strAttemptFolder = "grp/" + attemptId.toExternalString();
    }
    // The attempt folder already includes any "grp/" prefix before the String overload is reached.
    return getWebAttemptDirectory(courseId, strAttemptFolder, fileType);
  }

  /**
   * Returns the path to a file, given file type and name.
   */
  public String getWebAttemptFilePath(Id courseId, Id attemptId, AttemptFile.FileType fileType, String fileName)
    throws FileSystemException
  {

    String strPath = getWebAttemptDirectory(courseId, attemptId, fileType);
    // Only the file name is URL-encoded; the directory part is used as built.
    String encodedFileName = URLUTF8Encoder.encode(fileName);
    return (strPath + encodedFileName);
  }

  /**
   * Obtain the location of the web accessible directory for a given course and attempt
   */
  public String getWebAttemptDirectory(Id crsId, String attemptId, AttemptFile.FileType fileType)
    throws FileSystemException
  {
    try
    {
      return getWebAttemptDirectory(getCourseObject(crsId).getCourseId(), attemptId, fileType);
    } catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.attempt");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Obtain the location of the web accessible directory for a given course and attempt
   */
  public String getWebAttemptDirectory(String courseId, String attemptId, AttemptFile.FileType fileType)
    throws FileSystemException
  {
    try
    {
      // Defaults to "s", so a null or unrecognised file type is treated as a student file.
      String typeDir = "s";
      if (fileType == AttemptFile.FileType.STUDENT)
      {
        typeDir = "s";
      } else if (fileType == AttemptFile.FileType.INSTRUCTOR_COMMENTS)
      {
        typeDir = "c";
      } else if (fileType == AttemptFile.FileType.INSTRUCTOR_NOTES)
      {
        typeDir = "n";
      }

      String strWebAttemptDir = _getWebAttemptDirectory(courseId, attemptId, typeDir);

      return strWebAttemptDir;

    } catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.attempt");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Obtain the location of the attempt file directory for a given course and attempt
   */
  public File getAttemptDirectory(Id courseId, Id attemptId, AttemptFileType fileType) throws FileSystemException
  {

    String strAttemptFolder = attemptId.toExternalString();
    // Uses equals here but == in the web variant; both treat the group type the same as long as
    // the data type is a shared instance.
    if (attemptId.getDataType().equals(GroupAttempt.DATA_TYPE))
    {
      strAttemptFolder = "grp" + File.separatorChar + attemptId.toExternalString();
    }

    String strAttemptDir = "attempt" + File.separatorChar + strAttemptFolder + File.separatorChar
        + fileType.getFolderName() + File.separatorChar;

    try
    {
      File fAttemptDir = new File(getCourseFileManager().getRootDirectory(courseId), strAttemptDir);
      return fAttemptDir;
    } catch (Exception e)
    {
      throw new FileSystemException(e);
    }
  }

  /**
   * Obtain the location of the attempt file directory for a given course and attempt
   */
  public File getAttemptDirectory(Id courseId, Id attemptId, AttemptFile.FileType fileType) throws FileSystemException
  {

    try
    {
      // Loading the Course lets the String overload build the path from the course id.
      return getAttemptDirectory(getCourseObject(courseId), attemptId, fileType);
    } catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.attempt");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Obtain the location of the attempt file directory for a given course and attempt
   */
  public File getAttemptDirectory(Course crs, Id attemptId, AttemptFile.FileType fileType) throws FileSystemException
  {
    return getAttemptDirectory(crs.getCourseId(), attemptId, fileType);
  }

  /**
   * Obtain the location of the attempt file directory for a given course and attempt
   */
  public File getAttemptDirectory(String courseId, Id attemptId, AttemptFile.FileType fileType)
    throws FileSystemException
  {

    try
    {
      // Letters must match the web variant so disk and URL paths point to the same folder; a null
      // type falls back to "s".
      String typeDir = "s";
      if (fileType == AttemptFile.FileType.STUDENT)
      {
        typeDir = "s";
      } else if (fileType == AttemptFile.FileType.INSTRUCTOR_COMMENTS)
      {
        typeDir = "c";
      } else if (fileType == AttemptFile.FileType.INSTRUCTOR_NOTES)
      {
        typeDir = "n";
      }

      String strAttemptFolder = attemptId.toExternalString();
      if (attemptId.getDataType().equals(GroupAttempt.DATA_TYPE))
      {
        strAttemptFolder = "grp" + File.separatorChar + attemptId.toExternalString();
      }

      String strAttemptDir = "attempt" + File.separatorChar + strAttemptFolder + File.separatorChar + typeDir
          + File.separatorChar;

      File fAttemptDir = new File(getCourseFileManager().getRootDirectory(courseId), strAttemptDir);
      return fAttemptDir;

    } catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.attempt");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Returns the gradebook cache directory of the given course, creating it if needed.
   */
  public File getCacheDirectory(Id courseId)
  {
    try
    {
      File cacheDir = new File(getGradebookDirectory(courseId), "cache");
      // Created on demand; a FileSystemException is rethrown unchecked because this method
      // declares none.
      FileUtilEx.mkdirs(cacheDir);
      return cacheDir;
    } catch (FileSystemException e)
    {
      throw new RuntimeException(e);
    }
  }
}
