package blackboard.platform.contentsystem.manager;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;

import java.io.InputStream;

/**
 * Public Content System API
 * <p>
 * Provides access to Content System services.
 *
 */
@PublicAPI
public interface DocumentManager extends IDocumentManager
{
  /**
   * The registry key to obtain the base folder for the content system
   */
  public static final String CS_REGISTRY_KEY = "bbcms_target_location";

  /**
   * The registry key for the base folder for the file system
   */
  public static final String FILE_MANAGER_HOME_LOCATION = "home_directory";

  /**
   * Creates a new folder within the Content System.
   *
   * @param path the path to the folder to create
   * @param name the name of the folder to create. Do not include any path delimiters. Use the path to determine where to
   *          create the folder and then specify the name on this parameter.
   * @return the newly created folder
   * @throws KeyNotFoundException if the parent folder of the folder being created cannot be found
   * @throws PersistenceException if the folder cannot be created
   */
  public ResourceFolder createFolder(String path, String name) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a folder from the specified path.
   *
   * @param path the path to the folder.
   * @return
   * @throws KeyNotFoundException if no folder is found at the specified path
   * @throws PersistenceException if the folder cannot be loaded
   */
  public ResourceFolder loadFolder(String path) throws KeyNotFoundException, PersistenceException;

  /**
   * Removes the resource located at the specified path. If the path leads to a folder, all subfolders and files will be
   * removed as well.
   *
   * @param path the path to the resource to remove
   * @throws KeyNotFoundException if no resource exist at the specified path
   * @throws PersistenceException if the resource cannot be removed
   */
  public void remove(String path) throws KeyNotFoundException, PersistenceException;

  /**
   * Creates a new file in the Content System.
   *
   * @param path the destination path for the new file
   * @param file the file name
   * @param content the file content
   * @param duplicateFileHandling specifies how the Content System should handle the creation of a duplicate file.
   * @return The newly created file.
   * @throws KeyNotFoundException if the parent folder of the new file cannot be found
   * @throws PersistenceException if the new file cannot be created
   * @see IDocumentManager.DuplicateFileHandling
   */
  public ResourceFile createFile(String path, String file, InputStream content, DuplicateFileHandling duplicateFileHandling) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads a file from the specified path.
   *
   * @param path the path to the file.
   * @return {@link ResourceFile} the resource file
   * @throws KeyNotFoundException if the file cannot be found
   * @throws PersistenceException if there is an error loading the file
   */
  public ResourceFile loadFile(String path) throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the resource located at the specified path. No exception will be thrown if the resource does not exist.
   *
   * @param path the location of the resource
   * @return The resource, or null if the resource does not exist
   * @throws PersistenceException if there is an error loading the resource
   */
  public Resource loadResource(String path) throws PersistenceException;

  /**
   * Copies a file or folder to a new location.
   *
   * @param sourceFileOrFolderPath the path to the file or folder
   * @param destinationFolderPath the destination path.
   * @param duplicateFileHandling specifies how the Content System should handle the copy if a naming conflict arises.
   * @return the new path.
   * @throws KeyNotFoundException if the source file or folder cannot be found
   * @throws PersistenceException if the file or folder cannot be copied
   * @see IDocumentManager.DuplicateFileHandling
   */
  public String copy(String sourceFileOrFolderPath, String destinationFolderPath, DuplicateFileHandling duplicateFileHandling)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Copies a file or folder to a new location.
   *
   * @param sourceFileOrFolderPath the path to the source folder
   * @param destinationName specifies the name of the destination for situations where the destination name is not the
   *          same as the source name
   * @param destinationFolderPath the destination path.
   * @param duplicateFileHandling specifies how the Content System should handle the copy if a naming conflict arises.
   * @return The new path.
   * @throws KeyNotFoundException if the source file or folder cannot be found
   * @throws PersistenceException if the file or folder cannot be copied
   * @see IDocumentManager.DuplicateFileHandling
   */
  public String copy(String sourceFileOrFolderPath, String destinationName, String destinationFolderPath,
      DuplicateFileHandling duplicateFileHandling) throws KeyNotFoundException, PersistenceException;

  /**
   * Moves a file or folder to a new location.
   *
   * @param sourceFileOrFolderPath the path to the source file or folder
   * @param destinationFolderPath the destination path
   * @param duplicateFileHandling specifies how the Content System should handle the move if a naming conflict arises.
   * @throws KeyNotFoundException if the source file or folder cannot be found
   * @throws PersistenceException if the file or folder cannot be moved
   * @see IDocumentManager.DuplicateFileHandling
   */
  public void move(String sourceFileOrFolderPath, String destinationFolderPath, DuplicateFileHandling duplicateFileHandling)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Helper utility method to build the URL to a resource.
   *
   * @param permanentId the permanent id of the resource.
   * @return the URL to the resource.
   */
  public String getResourceUrl(String permanentId);
}
