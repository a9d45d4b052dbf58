package blackboard.platform.contentsystem.manager;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFile;

import java.io.File;

/**
 * Branding operations address resources by a target name and context id rather than a full Content
 * System path, except for the path-based methods.
 */
public interface BrandingDocumentManager extends IDocumentManager
{
  /**
   * Removes a resource from the Content System.
   *
   * @param targetName
   * @param contextId
   * @param contentSystemPath
   *          The path to the resource.
   * @param courseId
   * @throws PersistenceException
   */
  public void removeResource(String targetName, String contextId, String contentSystemPath, Id courseId)
      throws PersistenceException;

  /**
   *
   * @param targetName
   * @param contextId
   * @param tempFile
   * @param zipFile
   * @param courseId
   * @return
   * @throws Exception
   */
  public ResourceFile createFile(String targetName, String contextId, File tempFile, File zipFile, Id courseId)
      throws Exception;

  /**
   *
   * @param targetName
   * @param contextId
   * @param contentSystemPath
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public ResourceFile loadFile(String targetName, String contextId, String contentSystemPath)
      throws KeyNotFoundException, PersistenceException;

  /**
   *
   * @param targetName
   * @param contextId
   * @param courseId
   * @throws PersistenceException
   */
  public void purgeFolder(String targetName, String contextId, Id courseId) throws PersistenceException;

  /**
   *
   * @param targetName
   * @param contextId
   * @param file
   * @param overwrite
   * @throws PersistenceException
   */
  public void copyToLocalResources(String targetName, String contextId, File file, boolean overwrite)
      throws PersistenceException;

  /**
   *
   * @param targetName
   * @param contextId
   * @return
   * @throws PersistenceException
   */
  public boolean folderExists(String targetName, String contextId) throws PersistenceException;

  /**
  *
  * @param targetName
  * @param contextId
  * @param instanceImage
  * @param modifiedFile
  * @param courseId
  * @throws PersistenceException
  */
  public void copyToPrivateResources(String targetName, String contextId, File instanceImage, File modifiedFile, Id courseId)
      throws PersistenceException;

  /**
   * @param currentPath
   * @return whether the folder/file at the path exists
   * @throws PersistenceException
   */
  public boolean pathExists(String currentPath)
      throws PersistenceException;
}
