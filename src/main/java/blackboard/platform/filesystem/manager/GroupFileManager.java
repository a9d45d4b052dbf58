/*
 * Resolves a course group's file and web directories beneath its course's directory. It loads the
 * course, where a null or unset course id gives the system course. It then asks the course file
 * manager for that course's root and appends "groups" and the group id's external string. Any
 * failure, including the course load, is rethrown as FileSystemException with the course-directory
 * message.
 */
package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

/**
 * Directories of course groups: <code>&lt;course dir&gt;/groups/&lt;group id&gt;</code>.
 */
public class GroupFileManager extends AbstractFileManager
{
  private static final String GROUPS = "groups";

  public File getRootDirectory( Id crsId, Id groupId ) throws FileSystemException
  {
    try
    {
      File groups = new File( getCourseFileManager().getRootDirectory( getCourseObject( crsId ) ), GROUPS );
      return new File( groups, groupId.toExternalString() );
    }
    catch ( Exception e )
    {
      throw new FileSystemException( buildMessage( "filesys.err.dir.course" ), e );
    }
  }

  public String getWebRootDirectory( Id crsId, Id groupId ) throws FileSystemException
  {
    try
    {
      // Assumes the course web root ends in '/': root r and group id g give r + "groups/g/".
      return getCourseFileManager().getWebRootDirectory( getCourseObject( crsId ) ) + GROUPS + '/'
             + groupId.toExternalString() + '/';
    }
    catch ( Exception e )
    {
      throw new FileSystemException( buildMessage( "filesys.err.dir.course" ), e );
    }
  }
}
