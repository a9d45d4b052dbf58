package blackboard.platform.filesystem;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.manager.CourseFileManager;

import java.io.File;

/**
 * Base of the file managers whose directories lie in a course's directory. Such a manager has no
 * unprotected area, and a directory of a single id only where it says so.
 */
@PublicAPI
public abstract class AbstractFileManager implements FileManager
{
  public File getRootDirectory( Id entityId ) throws FileSystemException
  {
    // Always throws; subclasses with a directory per id override this and the web variant.
    throw new FileSystemException( getClass().getName() + " has no directory of a single id" );
  }

  public String getWebRootDirectory( Id entityId ) throws FileSystemException
  {
    throw new FileSystemException( getClass().getName() + " has no directory of a single id" );
  }

  public File getUnprotectedRootDirectory( Id entityId )
  {
    // IllegalAccessError is unchecked, matching what FileManager declares for managers without an
    // unprotected area.
    throw new IllegalAccessError();
  }

  public String getUnprotectedWebRootDirectory( Id entityId )
  {
    throw new IllegalAccessError();
  }

  /**
   * @return the manager of course directories, in which the directories of this manager lie
   */
  protected CourseFileManager getCourseFileManager()
  {
    // The cast assumes the manager registered for Course.DATA_TYPE is a CourseFileManager; any
    // other type throws ClassCastException.
    return (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager( Course.DATA_TYPE );
  }

  /**
   * @return the course of the id; the system course for a null or unset id
   */
  protected Course getCourseObject( Id crsId ) throws Exception
  {
    CourseDbLoader loader = CourseDbLoader.Default.getInstance();
    // An Id that is not set counts as missing, just like null.
    return ( crsId == null || !crsId.isSet() ) ? loader.loadSystemCourse() : loader.loadById( crsId );
  }

  protected static String buildMessage( String key )
  {
    return FileSystemServiceImpl.buildMessage( key );
  }
}
