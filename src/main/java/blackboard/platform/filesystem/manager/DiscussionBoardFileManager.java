/*
 * Builds disk and web paths for discussion board message files under each course's "db" folder,
 * one subfolder per message external id. Course paths come from getCourseFileManager(). The
 * getCourseObject override maps a missing course Id to the system course, and both path methods
 * rely on that fallback.
 */
package blackboard.platform.filesystem.manager;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

/**
 * FileManager for DiscussionBoard
 *
 */
@PublicAPI
public class DiscussionBoardFileManager extends AbstractFileManager
{
  /**
   * Folder name under the course root that holds discussion board files.
   */
  public static final String DB_DIR = "db";

  /**
   * Obtains the web root directory for the discussion board associated with the supplied message id.
   */
  public String getWebRootDirectory(Id crsId, Id msgId) throws FileSystemException
  {
    StringBuilder webDbDir = new StringBuilder();
    try
    {
      // Through the override below, a null or unset crsId lands under the system course's web
      // root.
      webDbDir.append(getCourseFileManager().getWebRootDirectory(getCourseObject(crsId)));
      webDbDir.append(DB_DIR);
      webDbDir.append('/');
      // For course "ABC_101" the result is "/courses/1/ABC_101/db/<external message id>/".
      webDbDir.append(msgId.toExternalString());
      webDbDir.append('/');
    } catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.db");
      throw new FileSystemException(errMsg, e);
    }

    return webDbDir.toString();
  }

  /**
   * Obtains the root directory for the discussion board associated with the supplied message id.
   */
  public File getRootDirectory(Id crsId, Id msgId) throws FileSystemException
  {
    try
    {
      // Disk counterpart of the web path: <course root>/db/<external message id>, with nothing
      // created on disk.
      File fDbDir = new File(getCourseFileManager().getRootDirectory(getCourseObject(crsId)), DB_DIR);
      fDbDir = new File(fDbDir, msgId.toExternalString());

      return fDbDir;
    } catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.db");
      throw new FileSystemException(errMsg, e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.filesystem.AbstractFileManager#getCourseObject(blackboard.persist.Id)
   */
  @Override
  protected Course getCourseObject(Id crsId) throws Exception
  {
    Course crs = null;
    // A null or unset Id loads the system course instead of being passed to the parent lookup.
    if (crsId == null || !crsId.isSet())
    {
      crs = CourseDbLoader.Default.getInstance().loadSystemCourse();
    } else
    {
      crs = super.getCourseObject(crsId);
    }

    return crs;
  }

}
