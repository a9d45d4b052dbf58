package blackboard.platform.contentsystem.manager;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.session.BbSession;

import java.io.InputStream;

/**
 * This interface extends {@link IDocumentManager}.
 */
@PublicAPI(visibility = Visibility.Undocumented, volatility = Volatility.Evolving, rationale = "not public until Blackboard has completed further sanity rollout of the change")
public interface SessionDocumentManager extends IDocumentManager
{
  /**
   * Gets the folder associated with the current session.
   *
   * @return Returns a folder.
   *
   * @throws PersistenceException
   *         Thrown when there is an error with persistence.
   */
  public ResourceFolder getFolder()
    throws PersistenceException;

  /**
   * Removes an item from the session using its ID.
   *
   * @param id
   *          Identifier for an item to be removed.
   *
   * @throws KeyNotFoundException
   *         Thrown when the ID could not be located.
   * @throws PersistenceException
   *         Thrown when there is an error with persistence.
   */
  public void removeResource(String id)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Purges all of the session's resources.
   */
  public void purgeFolder()
    throws PersistenceException;

  /**
   * Creates a new session file.
   *
   * @param destination
   *          Identifier for session file destination.
   * @param source
   *          InputStream of file to copy.
   * @param duplicateFileHandling
   *          Specifies how to handle duplicate file names if they occur.
   *
   * @return Returns the session file created.
   *
   * @throws KeyNotFoundException
   *         Thrown when the ID could not be located.
   * @throws PersistenceException
   *         Thrown when there is an error with persistence.
   */
  public ResourceFile createFile(final String destination, final InputStream source, final DuplicateFileHandling duplicateFileHandling)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Copies an existing session file.
   *
   * @param destination
   *          Destination of the copy.
   * @param sourceFile
   *          Resource file to be copied.
   *
   * @return Returns the session file copied.
   *
   * @throws KeyNotFoundException
   *         Thrown when the ID could not be located.
   * @throws PersistenceException
   *         Thrown when there is an error with persistence.
   */
  public ResourceFile copyFile(String destination, ResourceFile sourceFile)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Obtains the file at the specified path.
   *
   * @param filePath
   *          Path to be loaded.
   * @return Returns the resource file at the specified location.
   *
   * @throws KeyNotFoundException
   *         Thrown when a KeyNotFoundException occurs.
   * @throws PersistenceException
   *         Thrown when there is an error with persistence.
   */
  public ResourceFile loadFile(String filePath)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Obtains a pointer to a temporary directory associated with the current session.
   *
   * @param relativePath
   *          Temporary directory pointer
   * @return Returns a temporary directory pointer.
   *
   * @throws PersistenceException
   *         Thrown when there is an error with persistence.
   */
  public ResourceFolder findOrCreateFolder(String relativePath)
    throws PersistenceException;

  /**
   * Creates a temporary unique directory with the session.
   *
   * @return Returns a pointer to the newly created temporary directory.
   *
   * @throws PersistenceException
   *         Thrown when there is an error with persistence.
   */
  public ResourceFolder createUniqueFolder()
    throws PersistenceException;

  /**
   * Returns true, if the path string indicates an accessible temporary resource that may be read by the logged in user.
   *
   * @param documentPath
   * @param session
   * @return boolean
   * @throws PersistenceException
   */
  public boolean isAccessibleByLoggedOnUser(String documentPath, BbSession session)
    throws PersistenceException;
}
