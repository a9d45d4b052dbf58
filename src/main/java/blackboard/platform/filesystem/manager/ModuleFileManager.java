/*
 * Resolves module storage: a shared "modules" folder in the data directory, with one subfolder per
 * module external id. getRootDirectory creates the module's folder before returning it, and
 * getWebRootDirectory returns the matching "/modules/<id>/" web path. Any failure in either is
 * rethrown as a FileSystemException with a module-directory message.
 */
package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtilEx;

import java.io.File;

/**
 * FileManager for building Module specific paths
 *
 */
@PublicAPI
public class ModuleFileManager extends AbstractFileManager
{
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.filesystem.AbstractFileManager#getRootDirectory(blackboard.persist.Id)
   */
  @Override
  public File getRootDirectory(Id moduleId) throws FileSystemException
  {
    try
    {
      // The trailing separator makes the path <data dir>/modules/<external id>/.
      String idDir = moduleId.toExternalString() + File.separatorChar;
      File fModuleDir = new File(getRootDirectoryForAllModules(), idDir);
      // Creating the directory here means callers of getRootDirectory always receive a folder that
      // exists.
      FileUtilEx.mkdirs(fModuleDir);
      return fModuleDir;
    } catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.module");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Get the root directory where all Module file data will be stored.
   */
  public File getRootDirectoryForAllModules() throws FileSystemException
  {
    // Only builds the path; unlike getRootDirectory, it creates nothing.
    return new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), "modules");
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.filesystem.AbstractFileManager#getWebRootDirectory(blackboard.persist.Id)
   */
  @Override
  public String getWebRootDirectory(Id moduleId) throws FileSystemException
  {
    try
    {
      // Literal web counterpart of the disk layout, so it does not depend on the data directory.
      String strWebModuleDir = "/modules/" + moduleId.toExternalString() + '/';
      return strWebModuleDir;
    } catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.module");
      throw new FileSystemException(errMsg, e);
    }
  }

}
