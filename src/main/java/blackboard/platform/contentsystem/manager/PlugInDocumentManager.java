package blackboard.platform.contentsystem.manager;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;

import java.io.InputStream;

/**
 * Document manager for plug-ins.
 */
@PublicAPI(
        visibility = Visibility.Undocumented,
        volatility = Volatility.Evolving,
        rationale = "not public until Blackboard has completed further sanity rollout of the change")
public interface PlugInDocumentManager extends IDocumentManager
{
  /**
   * Retrieves the folder for the folder id.
   *
   * @param folderId The folder id.
   * @return The folder.
   * @throws KeyNotFoundException If the folder doesn't exist.
   * @throws PersistenceException If there is a serious error with persistence.
   */
  public ResourceFolder getFolder(Id folderId) throws KeyNotFoundException, PersistenceException;

  /**
   * Removes a resource (file or folder) from the content system.
   *
   * @param vendorId The vendor id.
   * @param resourcePath The path of the resource to be removed.
   * @throws KeyNotFoundException If the resource doesn't exist.
   * @throws PersistenceException If there is a serious error with persistence.
   */
  public void removeResource(Id vendorId, String resourcePath) throws KeyNotFoundException, PersistenceException;

  /**
   * Creates a file in the content system. If the file already exists the duplicate file
   * handling option determines what is done.
   *
   * @param vendorId The vendor id.
   * @param resourcePath The content system relative file path.
   * @param inputStream The input stream for the data.
   * @param duplicateFileHandling What to do if the file already exists.
   * @return The file.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public ResourceFile createFile(Id vendorId, String resourcePath, InputStream inputStream,
                                 DuplicateFileHandling duplicateFileHandling) throws
      KeyNotFoundException, PersistenceException;

  /**
   * Loads a file from the content system.
   *
   * @param vendorId The vendor id.
   * @param resourcePath The content system relative file path.
   * @return The file.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public ResourceFile loadFile(Id vendorId, String resourcePath) throws KeyNotFoundException, PersistenceException;

  /**
   * Permanently removes (purges) the given folder from the repository. This is an administration function.
   *
   * @param folderId The folder to purge.
   * @throws PersistenceException
   */
  public void purgeFolder(Id folderId) throws PersistenceException;
}
