/*
 * Builds disk and web paths for course message files by appending fixed folders to the course
 * locations from getCourseFileManager(). Id-based methods load the Course through getCourseObject
 * first. Every failure is rethrown as a FileSystemException with a fixed message.
 */
package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

public class CourseMessageFileManager extends AbstractFileManager
{
  /**
   * Folder name under the course root that holds messages; it differs from the "messaging" folder
   * used for flat-file messages.
   */
  public static final String MESSAGES = "messages";

  /**
   * Obtains the web root directory for the messages associated with the supplied message id.
   */
  public String getWebRootDirectory(Id crsId, Id messageId) throws FileSystemException
  {
    StringBuilder webCourseMessagesDir = new StringBuilder();

    try
    {
      webCourseMessagesDir.append(getCourseFileManager().getWebRootDirectory(getCourseObject(crsId)));
      webCourseMessagesDir.append(MESSAGES);
      webCourseMessagesDir.append('/');
      // For course "ABC_101" the result is "/courses/1/ABC_101/messages/<external message id>/".
      webCourseMessagesDir.append(messageId.toExternalString());
      webCourseMessagesDir.append('/');
    } catch (Exception e)
    {
      throw new FileSystemException("Failed to build web dir", e);
    }

    return webCourseMessagesDir.toString();
  }

  public File getCourseMessageDirectory(Id course, String courseMessageIdExternalString) throws FileSystemException
  {
    try
    {
      // Calls this class's own getRootDirectory(Id), so the result sits inside the course's
      // messages folder.
      File courseDir = getRootDirectory(course);
      return new File(courseDir, courseMessageIdExternalString);
    } catch (Exception e)
    {
      throw new FileSystemException("Failed to get course message dir", e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.filesystem.AbstractFileManager#getRootDirectory(blackboard.persist.Id)
   */
  @Override
  public File getRootDirectory(Id crsId) throws FileSystemException
  {
    try
    {
      // Gives <course root>/messages; nothing is created on disk.
      File messagesDir = new File(getCourseFileManager().getRootDirectory(getCourseObject(crsId)), MESSAGES);
      return messagesDir;
    } catch (Exception e)
    {
      throw new FileSystemException("Failed to build root dir for Course Messages", e);
    }
  }

  /**
   * Returns the directory of the flat file course messages of the given course.
   * 
   * @param courseIdStr
   * @return File
   * @throws FileSystemException
   */
  public File getFlatFileCourseMessagingRootDirectory(String courseIdStr) throws FileSystemException
  {
    try
    {
      // Takes the course id string directly, so no course lookup happens, and the result is
      // <course root>/messaging.
      File messagesDir = new File(getCourseFileManager().getRootDirectory(courseIdStr), "messaging");
      return messagesDir;
    } catch (Exception e)
    {
      throw new FileSystemException("Failed to build root dir for Flat File Course Messages", e);
    }
  }
}
