package blackboard.platform.gradebook2;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.util.StringUtil;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Builds the course file paths under which attempt and group attempt submission files are stored,
 * and parses them back.
 */
public class SubmissionAttemptFileLocationUtil
{

  public static final String PRIVATE_DOC_FOLDER_PATH = "gradebook/submission";

  private static final String TEMP_EXPORT_FOLDER_PATH = "privateDocSubmission";
  public static final String EMBED_DIR = "embedded";
  public static final String ATTEMPT = "attempt";
  public static final String GROUP_ATTEMPT = "groupAttempt";
  private static final String TYPE_GROUP = "(" + ATTEMPT + "|" + GROUP_ATTEMPT + ")";
  /**
   * Matches paths like "gradebook/submission/attempt/_1_1/" and "gradebook/submission/groupAttempt/_1_1/" to extract
   * useful information out of paths that fit these patterns.
   * <p/>
   * The path should only be a relative path starting with "gradebook/submission"
   * <p/>
   * Groups: 1: attempt type 2: id string
   */
  public static final Pattern SUBMISSION_URL_PATTERN =
      Pattern.compile(PRIVATE_DOC_FOLDER_PATH + "/" + TYPE_GROUP + "/(.+?)/");

  public static final int SUBMISSION_TYPE_GROUP = 1;
  public static final int SUBMISSION_ID_GROUP = 2;

  /**
   * Returns the base web directory that will store all the attempt files submitted via this attempt
   *
   * @param courseId Id of the course
   * @param attemptId the id of the attempt whose file submissions we are fetching
   * @return the web path of the attempt's embedded files directory
   * @throws FileSystemException
   */
  public static String getWebAttemptDirectory(Id courseId, Id attemptId)
      throws FileSystemException
  {
    //the groupAttempt will be under gradebook/submission/groupAttempt/[ATTEMTID]
    //individual attempt go under gradebook/submission/attempt/[ATTEMTID]
    String attemptFolder = GroupAttempt.DATA_TYPE.equals(attemptId.getDataType()) ? GROUP_ATTEMPT : ATTEMPT;

    // Built with '/' rather than File.separatorChar because this is a web path. Example: web root
    // + "gradebook/submission/attempt/_458_1/embedded/".
    String webAttemptDir = getCourseFileManager().getWebRootDirectory(courseId) +
                           PRIVATE_DOC_FOLDER_PATH + '/' +
                           attemptFolder + '/' +
                           attemptId.toExternalString() + '/' +
                           EMBED_DIR + '/';

    return webAttemptDir;
  }

  /**
   * Returns the base directory that will store all the attempt files submitted via this attempt
   *
   * @param courseId Id of the course
   * @param attemptId the id of the attempt whose file submissions we are fetching
   * @return the attempt's embedded files directory
   * @throws FileSystemException
   */
  public static File getAttemptDirectory(Id courseId, Id attemptId)
      throws FileSystemException
  {

    //the groupAttempt will be under gradebook/submission/groupAttempt/[ATTEMTID]
    //individual attempt go under gradebook/submission/attempt/[ATTEMTID]
    String attemptFolder = GroupAttempt.DATA_TYPE.equals(attemptId.getDataType()) ? GROUP_ATTEMPT : ATTEMPT;

    String attemptDir = PRIVATE_DOC_FOLDER_PATH + File.separatorChar +
                        attemptFolder + File.separatorChar +
                        attemptId.toExternalString() + File.separatorChar;

    // Unlike the web form, this resolves against the course root directory on disk and ends in the
    // "embedded" directory without a trailing separator.
    File attemptRootDir = new File(getCourseFileManager().getRootDirectory(courseId), attemptDir);
    return new File(attemptRootDir, EMBED_DIR);
  }


  /**
   * Returns relative path to directory for saving files which are part of grading item's submission
   *
   * @param course The course which this gradable item resides under
   * @param attemptId The id of the student attempt for this gradable item
   * @return relative path to store file submissions
   * @throws FileSystemException fs exception
   */
  public static String getRelativeAttemptDirPath(Course course, Id attemptId)
      throws FileSystemException
  {
    File attemptRootDir = getAttemptDirectory(course.getId(), attemptId);
    return LocationUtil.getRelativeLink(course.getCourseId(), attemptRootDir);
  }

  /**
   * The fetches the part that we need in the stored embedded links.  The string url looks like the following:
   * {@code https://lms.example/bbcswebdav/pid-1-dt-content-rid-1_1/courses/sample_course/gradebook/submission/attempt/_458_1/embedded/submission.jpg}
   * <p>
   * @param fullPathToAttempt
   * @return the part starting at "gradebook/submission", or an empty string if not found
   */
  public static String getRelativeAttemptPath(String fullPathToAttempt)
  {

    String relativePath = "";

    // Null or empty input, and input without "gradebook/submission", both give an empty string.
    if (StringUtil.notEmpty(fullPathToAttempt))
    {
      int position = fullPathToAttempt.indexOf(PRIVATE_DOC_FOLDER_PATH);
      if (position != -1)
      {
        // Keeps everything from the first occurrence onward, so the result still carries the file
        // name, e.g. "gradebook/submission/attempt/_458_1/embedded/submission.jpg".
        relativePath = fullPathToAttempt.substring(position);
      }
    }

    return relativePath;
  }

  /**
   * Retrieves a BooleanValue of true if embedded files exist for this Course, false otherwise.
   *
   * @param course
   * @return true if embedded files exist for this Course, false otherwise
   */
  public static boolean hasEmbeddedSubmissionFiles(blackboard.data.course.Course course) throws PersistenceException
  {
    PrivateDocumentManager pvtDocMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    // Checks only that the submission root folder exists for the course, not that it holds any
    // files.
    return pvtDocMgr.resourceExists(course, PRIVATE_DOC_FOLDER_PATH);
  }

  /**
   * Returns the temporary folder for restored files under the given restore path.
   * <p>
   * Eg: [csRestoreTempPath]/privateDocSubmission
   * </p>
   * @param csRestoreTempPath
   * @return
   */
  public static File getRestoreTempFolderPath(String csRestoreTempPath)
  {
    File tempFolder = new File(csRestoreTempPath, TEMP_EXPORT_FOLDER_PATH);
    return tempFolder;
  }

  /**
   * Returns the temporary path that export files will be stored.
   * <p>
   * Eg: [csExportTempPath]/privateDocSubmission
   * </p>
   * @param csExportTempPath
   * @return
   */
  public static String getExportTempFolderPath(String csExportTempPath)
  {
    // Joined with File.separator, so the result is a file system path, not a web path.
    return csExportTempPath + File.separator + TEMP_EXPORT_FOLDER_PATH;
  }

  private static CourseFileManager getCourseFileManager()
  {
    return (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
  }

}
