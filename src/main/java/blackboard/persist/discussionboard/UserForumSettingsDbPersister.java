package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.UserForumSettings;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * The persister interface for {@link UserForumSettings}
 *
 */
@PublicAPI
public interface UserForumSettingsDbPersister extends Persister
{
  /**
   * Type is used by the persistence framework to identify the implementation
   */
  public static final String TYPE = "UserForumSettingsDbPersister";

  /**
   * Persists a UserForumSettings
   * Validates
   *
   * @param dataObj UserForumSettings
   *
   * @throws ValidationException If data object state is invalid.
   * @throws PersistenceException
   */
  public void persist(UserForumSettings dataObj) throws ValidationException, PersistenceException;

  /**
   * Persists a UserForumSettings
   * Validates
   *
   * @param dataObj UserForumSettings
   * @param conn Connection to the database for reuse
   *
   * @throws ValidationException If data object state is invalid.
   * @throws PersistenceException
   */
  public void persist(UserForumSettings dataObj, Connection conn)
      throws ValidationException, PersistenceException;

  /**
   * Remove a UserForumSettings
   *
   * @param id identifier (primary key)
   *
   * @throws KeyNotFoundException If forum key not found
   * @throws PersistenceException
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Remove a UserForumSettings
   *
   * @param id identifier (primary key)
   * @param conn Connection to the database for reuse
   *
   * @throws KeyNotFoundException If forum key not found
   * @throws PersistenceException
   */
  public void deleteById(Id id, Connection conn)
      throws KeyNotFoundException, PersistenceException;


  /**
   * Looks up the registered persister by TYPE through the database persistence manager. TYPE must
   * match the key the implementation is registered under, or the lookup cannot return this
   * persister.
   */
  public static final class Default
  {
    /**
     * points to the default implementation for this interface
     *
     * @return UserForumSettingsDbPersister
     * @throws PersistenceException
     */
    public static UserForumSettingsDbPersister getInstance()
        throws PersistenceException
    {
      // Resolves the manager on every call, so nothing is cached between lookups.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Uses getPersister. The cast fails with ClassCastException if the object registered under
      // TYPE is not a UserForumSettingsDbPersister.
      return (UserForumSettingsDbPersister) pm.getPersister(TYPE);
    }
  }
}
