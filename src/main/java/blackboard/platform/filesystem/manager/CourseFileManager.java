/*
 * Maps a course to where its files live: File paths under the virtual-installation data directory,
 * and matching web paths that begin with COMMON_WEB_COURSE_ELEMENT. The overloads that take an Id
 * load the Course through getCourseObject and pass its courseId to the String overloads, which
 * hold the path layout, so disk and web paths stay parallel. Most Id overloads catch any failure
 * and rethrow it as a FileSystemException with a message for that kind of directory. Only
 * getRecycleDirectory checks or creates anything on disk; the other methods just build paths.
 */
package blackboard.platform.filesystem.manager;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;

import java.io.File;
import java.io.IOException;

/**
 * FileManager for Courses
 *
 */
@PublicAPI
public class CourseFileManager extends AbstractFileManager
{
  /**
   * Web prefix for every course; it matches the "courses/1" segments that
   * getCourseDirectoryLocalName puts on disk, so changing one means changing the other.
   */
  public static final String COMMON_WEB_COURSE_ELEMENT = "/courses/1/";

  /**
   * Returns the directory holding all course directories.
   */
  public File getRootDirectory() throws FileSystemException
  {
    // Any failure while looking up the data directory is rethrown as a FileSystemException with
    // the cause kept.
    try
    {
      String strCourseDir = "courses";
      // Unlike getRootDirectory(String), this stops at the shared "courses" folder and has no "1"
      // segment or course id.
      File fCourseDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), strCourseDir);
      return fCourseDir;
    } catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.courseroot");
      throw new FileSystemException(errMsg, e);
    }
  }

  @Override
  public File getRootDirectory(Id entityId) throws FileSystemException
  {
    try
    {
      // Failures in loading the course or in building the path are both wrapped under the same
      // course-directory message.
      return getRootDirectory(getCourseObject(entityId));
    } catch (Exception exc)
    {
      String errMsg = buildMessage("filesys.err.dir.course");
      throw new FileSystemException(errMsg, exc);
    }
  }

  @Override
  public String getWebRootDirectory(Id entityId) throws FileSystemException
  {
    try
    {
      Course crs = getCourseObject(entityId);
      return getWebRootDirectory(crs);
    } catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.course");
      throw new FileSystemException(errMsg, e);
    }
  }

  public File getMessagingDirectory(Id crs) throws FileSystemException
  {
    try
    {
      // The disk path is keyed by the course's courseId string, not by the Id passed in.
      Course course = getCourseObject(crs);
      return getMessagingDirectory(course.getCourseId());
    } catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.messaging");
      throw new FileSystemException(errMsg, e);
    }
  }

  public File getMessagingDirectory(String courseId) throws FileSystemException
  {
    try
    {
      // For courseId "ABC_101" on a '/' file system this gives <data
      // dir>/courses/1/ABC_101/messaging.
      File fMessagingDir = new File(getRootDirectory(courseId), "messaging");
      return fMessagingDir;
    } catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.messaging");
      throw new FileSystemException(errMsg, e);
    }
  }

  public String getWebMessagingDirectory(Id crs) throws FileSystemException
  {
    // getWebRootDirectory(Id) already wraps its own failures, so this method needs no try block;
    // the result for "ABC_101" is "/courses/1/ABC_101/messaging/".
    StringBuilder messagingUrl = new StringBuilder();
    messagingUrl.append(getWebRootDirectory(crs));
    messagingUrl.append("messaging");
    messagingUrl.append('/');
    return messagingUrl.toString();
  }

  public File getPageBannerDirectory(Id course, Id id) throws FileSystemException
  {
    // Relative path pagebanner/<data type name>/<external id>/, so banners for different kinds of
    // object do not collide.
    String strBannerDir = "pagebanner" + File.separatorChar + id.getDataType().getName() + File.separatorChar
        + id.toExternalString() + File.separatorChar;

    try
    {
      Course crs = null;
      // A null or unset course Id falls back to the system course, so banners that belong to no
      // course still resolve to a course directory.
      if (course != null && course.isSet())
      {
        crs = getCourseObject(course);
      } else
      {
        crs = CourseDbLoader.Default.getInstance().loadSystemCourse();
      }
      File fDbDir = new File(getRootDirectory(crs), strBannerDir);
      return fDbDir;
    } catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.pagebanner");
      throw new FileSystemException(errMsg, e);
    }
  }

  public String getWebPageBannerDirectory(Id course, Id id) throws FileSystemException
  {
    // Same layout as getPageBannerDirectory, but built with '/' so it can be appended to a web
    // root.
    String strBannerDir = "pagebanner/" + id.getDataType().getName() + '/' + id.toExternalString() + '/';

    try
    {
      Course crs = null;
      if (course != null && course.isSet())
      {
        crs = getCourseObject(course);
      } else
      {
        crs = CourseDbLoader.Default.getInstance().loadSystemCourse();
      }
      // The web root already ends in '/', so the banner path is simply concatenated.
      String strWebBannerDir = getWebRootDirectory(crs) + strBannerDir;
      return strWebBannerDir;
    } catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.pagebanner");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Returns the recycle directory.
   * 
   * @param course
   *          The course id. If this is passed in as null, the main recycle directory will be returned.
   *          If this is a non-null course id, the recycle directory for this course will be returned.
   * @return the recycle directory.
   * @throws FileSystemException
   */
  public File getRecycleDirectory(Id course) throws FileSystemException
  {
    File courseRecycleDir = null;

    try
    {
      // Only a null course gets the shared recycle directory back as it is; an unset but non-null
      // Id still goes through getCourseObject.
      File recycleDir = FileSystemServiceFactory.getInstance().getRecycleDirectory();

      // If the course object is null, just return the main recycle directory.
      if (null == course)
        return recycleDir;

      // Using the course object, create a new recycle dir for the course.
      Course crs = getCourseObject(course);

      // Reuses the courses/1/<courseId>/ layout inside the recycle area, so a course's recycled
      // files mirror its normal location.
      String localCourseDirName = getCourseDirectoryLocalName(crs.getCourseId());

      courseRecycleDir = new File(recycleDir, localCourseDirName);
      // The directory is created on demand; if mkdirs fails, the IOException below is wrapped like
      // any other failure.
      if (!courseRecycleDir.exists())
      {
        if (!courseRecycleDir.mkdirs())
        {
          throw new IOException("Could not create recycle directory: " + courseRecycleDir.toString());
        }
      }
      return courseRecycleDir;
    } catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.temp");
      throw new FileSystemException(errMsg, e);
    }
  }

  // The directory that we append onto the root directory(s) to reach the course level
  // This name should be local to a given course disk area
  private String getCourseDirectoryLocalName(String courseId)
  {
    // For courseId "ABC_101" on a '/' file system this returns "courses/1/ABC_101/", with a
    // trailing separator.
    StringBuilder courseDir = new StringBuilder();
    courseDir.append("courses");
    courseDir.append(File.separatorChar);
    courseDir.append("1");
    courseDir.append(File.separatorChar);
    courseDir.append(courseId);
    courseDir.append(File.separatorChar);
    return courseDir.toString();
  }

  public File getRootDirectory(Course crs) throws FileSystemException
  {
    return getRootDirectory(crs.getCourseId());
  }

  public File getRootDirectory(String courseId) throws FileSystemException
  {
    // No try block here, so a failure from the data-directory lookup reaches the caller unwrapped.
    String strCourseDir = getCourseDirectoryLocalName(courseId);
    File fCourseDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), strCourseDir);
    return fCourseDir;
  }

  public String getWebRootDirectory(Course crs)
  {
    return getWebRootDirectory(crs.getCourseId());
  }

  /**
   * Produces "/courses/1/<courseId>/"; callers append subfolders directly because of the trailing
   * '/'.
   */
  public String getWebRootDirectory(String courseId)
  {
    StringBuilder webCourseDir = new StringBuilder();
    webCourseDir.append(COMMON_WEB_COURSE_ELEMENT);
    webCourseDir.append(courseId);
    webCourseDir.append('/');

    return webCourseDir.toString();
  }
}
