/*
 * Resolves deployment storage: a "deployment" folder in the data directory, with one subfolder per
 * deployment named by DeploymentFileUtil.getStubDir. getRootDirectory creates that folder on each
 * call, while getWebRootDirectory only returns the matching web path. Both unprotected-path
 * methods throw IllegalAccessError.
 */
package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.deployment.util.DeploymentFileUtil;
import blackboard.platform.filesystem.FileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtilEx;

import java.io.File;

/**
 * FileManager for the deployment area of the data directory.
 *
 */
public class DeploymentFileManager implements FileManager
{
  /**
   * Shared top-level folder name for both the disk path and the web path.
   */
  public static final String ROOT = "deployment";

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.filesystem.FileManager#getRootDirectory(blackboard.persist.Id)
   */
  @Override
  public File getRootDirectory(Id deploymentId) throws FileSystemException
  {
    // The same stub-directory value feeds both getRootDirectory and getWebRootDirectory, which
    // keeps the two paths aligned.
    String fileDir = DeploymentFileUtil.getStubDir(deploymentId);

    File f = new File(new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), ROOT), fileDir);

    // Directories are created on every call, before the path is handed back.
    FileUtilEx.mkdirs(f);

    return f;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.filesystem.FileManager#getWebRootDirectory(blackboard.persist.Id)
   */
  @Override
  public String getWebRootDirectory(Id deploymentId)
  {
    String webDir = DeploymentFileUtil.getStubDir(deploymentId);
    // Gives "/deployment/<stub dir>/".
    return ('/' + ROOT + '/' + webDir + '/');
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.filesystem.FileManager#getUnprotectedRootDirectory(blackboard.persist.Id)
   */
  @Override
  public File getUnprotectedRootDirectory(Id deploymentId)
  {
    // IllegalAccessError is an Error, not an Exception, so callers that catch Exception will not
    // stop it.
    throw new IllegalAccessError();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.filesystem.FileManager#getUnprotectedWebRootDirectory(blackboard.persist.Id)
   */
  @Override
  public String getUnprotectedWebRootDirectory(Id deploymentId)
  {
    throw new IllegalAccessError();
  }
}
