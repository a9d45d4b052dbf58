/*
 * Maps an entity Id to a "portfolio" folder in the data directory, named by the Id's external
 * string. The disk path is created on each call, and the web path mirrors it. Both unprotected
 * variants throw IllegalAccessError.
 */
package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.filesystem.FileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtilEx;

import java.io.File;

public class PortfolioFileManager implements FileManager
{
  private static final String ROOT = "portfolio";

  @Deprecated
  @Override
  public File getRootDirectory(Id entityId) throws FileSystemException
  {

    File f = new File(new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), ROOT), entityId
        .getExternalString());

    // Creates the directory on each call, before it is returned.
    FileUtilEx.mkdirs(f);

    return f;
  }

  @Override
  public String getWebRootDirectory(Id entityId)
  {
    // Gives "/portfolio/<external id>/".
    return ('/' + ROOT + '/' + entityId.getExternalString() + '/');
  }

  @Override
  public File getUnprotectedRootDirectory(Id entityId)
  {
    // This is an Error, not an Exception, so it passes through handlers for Exception.
    throw new IllegalAccessError();
  }

  @Override
  public String getUnprotectedWebRootDirectory(Id entityId)
  {
    throw new IllegalAccessError();
  }
}
