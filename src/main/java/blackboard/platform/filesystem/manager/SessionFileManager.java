/*
 * Builds the disk and web locations for per-session storage: the no-argument methods give the
 * shared sessions root, and the id-taking overrides append the id's external string to each.
 * isSessionDirExist only tests whether the disk path exists and creates nothing.
 */
package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;

import java.io.File;

/**
 * Directories of user sessions: <code>&lt;vi data&gt;/sessions/&lt;session id&gt;</code>.
 */
public class SessionFileManager extends AbstractFileManager
{
  private static final String ROOT = "sessions";

  public File getRootDirectory() throws FileSystemException
  {
    return new File( FileSystemServiceFactory.getInstance().getVIDataDirectory(), ROOT );
  }

  public String getWebRootDirectory()
  {
    return '/' + ROOT + '/';
  }

  @Override
  public File getRootDirectory( Id sessionId ) throws FileSystemException
  {
    return new File( getRootDirectory(), sessionId.toExternalString() );
  }

  @Override
  public String getWebRootDirectory( Id sessionId )
  {
    // For an id whose external string is X, the result is /sessions/X/, keeping both the leading
    // and trailing slash.
    return getWebRootDirectory() + sessionId.toExternalString() + '/';
  }

  public boolean isSessionDirExist( Id sessionId ) throws FileSystemException
  {
    return getRootDirectory( sessionId ).exists();
  }
}
