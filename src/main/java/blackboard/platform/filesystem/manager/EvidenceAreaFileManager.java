/*
 * Maps an entity Id to an "evidence_area" folder in the data directory, named by the Id's external
 * string. getRootDirectory creates that folder on each call, getWebRootDirectory returns the
 * matching web path, and both unprotected-path methods throw IllegalAccessError.
 */
package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.filesystem.FileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtilEx;

import java.io.File;

/**
 * Evidence specific methods
 *
 */
public class EvidenceAreaFileManager implements FileManager
{
  /**
   * Top-level folder name used for both the disk path and the web path.
   */
  public static final String ROOT = "evidence_area";

  /**
   * @see blackboard.platform.filesystem.FileManager#getRootDirectory(blackboard.persist.Id)
   */
  @Deprecated
  @Override
  public File getRootDirectory(Id entityId) throws FileSystemException
  {

    // Path is <data dir>/evidence_area/<external id>.
    File f = new File(new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), ROOT), entityId
        .getExternalString());

    // Creates the directory on every call, so callers get a path that exists.
    FileUtilEx.mkdirs(f);

    return f;
  }

  /**
   * @see blackboard.platform.filesystem.FileManager#getWebRootDirectory(blackboard.persist.Id)
   */
  @Override
  public String getWebRootDirectory(Id entityId)
  {
    // Gives "/evidence_area/<external id>/", with no directory created.
    return ('/' + ROOT + '/' + entityId.getExternalString() + '/');
  }

  /**
   * @see blackboard.platform.filesystem.FileManager#getUnprotectedRootDirectory(blackboard.persist.Id)
   */
  @Override
  public File getUnprotectedRootDirectory(Id entityId)
  {
    // Throws an Error rather than an Exception, so catch blocks for Exception will not stop it.
    throw new IllegalAccessError();
  }

  /**
   * @see blackboard.platform.filesystem.FileManager#getUnprotectedWebRootDirectory(blackboard.persist.Id)
   */
  @Override
  public String getUnprotectedWebRootDirectory(Id entityId)
  {
    throw new IllegalAccessError();
  }
}
