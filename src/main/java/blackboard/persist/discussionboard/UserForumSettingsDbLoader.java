package blackboard.persist.discussionboard;

import blackboard.base.BbList;
import blackboard.data.discussionboard.UserForumSettings;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DataList;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.Collection;

/**
 * The loader interface for {@link UserForumSettings}
 *
 */
@PublicAPI
public interface UserForumSettingsDbLoader extends Loader
{
  /**
   * Type is used by the persistence framework to identify the implementation
   */
  public static final String TYPE = "UserForumSettingsDbLoader";

  /**
   * Loads a UserForumSettings based on a unique identifier
   *
   * @param id Key (Identifier)
   * @return UserForumSettings data object
   *
   * @throws KeyNotFoundException if no UserForumSettings found with id
   * @throws PersistenceException Thrown in the event of database error
   */
  public UserForumSettings loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a UserForumSettings based on a unique identifier
   * <p>
   * Use this method if you have an already open connection to the database, that way this method won't
   * have to open one.
   *
   * @param id Key (Identifier)
   * @param conn Connection to the database for reuse
   * @return UserForumSettings data object
   *
   * @throws KeyNotFoundException if no UserForumSettings found with id
   * @throws PersistenceException Thrown in the event of database error
   */
  public UserForumSettings loadById(Id id, Connection conn) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads UserForumSettings data objects associated with a Forum
   *
   * @param forumId Forum identifier
   * @return Collection
   * @throws KeyNotFoundException Thrown if no Forum found with id
   * @throws PersistenceException Thrown in the event of database error
   */
  public BbList<UserForumSettings> loadByForumId(Id forumId) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads UserForumSettings data objects associated with a Forum
   *
   * @param forumId Forum identifier
   * @param conn Connection to the database for reuse
   *
   * @return Collection
   * @throws KeyNotFoundException Thrown if no Forum found with id
   * @throws PersistenceException Thrown in the event of database error
   */
  public BbList<UserForumSettings> loadByForumId(Id forumId, Connection conn)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a UserForumSettings data objects associated with a Forum and
   * a user
   *
   * @param forumId Forum identifier
   * @param userId User identifier
   *
   * @return UserForumSettings
   * @throws KeyNotFoundException Thrown if no Forum found with id
   * @throws PersistenceException Thrown in the event of database error
   */
  public UserForumSettings loadByForumIdAndUserId(Id forumId, Id userId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a UserForumSettings data objects associated with a Forum and
   * a user
   *
   * @param forumId Forum identifier
   * @param userId User identifier
   * @param conn Connection to the database for reuse
   *
   * @return UserForumSettings
   * @throws KeyNotFoundException Thrown if no Forum found with id
   * @throws PersistenceException Thrown in the event of database error
   */
  public UserForumSettings loadByForumIdAndUserId(Id forumId, Id userId, Connection conn)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a UserForumSettings data objects associated with a Forum and subscribed (email=='Y')
   *
   * @param forumId Forum identifier
   * @return BbList<UserForumSettings>
   * @throws PersistenceException Thrown in the event of database error
   */
  public BbList<UserForumSettings> loadSubscribedByForumId(Id forumId)
      throws PersistenceException;

  /**
   * Loads a UserForumSettings data objects associated with a Forum and subscribed (email=='Y')
   *
   * @param forumId Forum identifier
   * @param conn Connection to the database for reuse
   *
   * @return BbList<UserForumSettings>
   * @throws PersistenceException Thrown in the event of database error
   */
  public BbList<UserForumSettings> loadSubscribedByForumId(Id forumId, Connection conn)
      throws PersistenceException;

  /**
   * Loads a UserForumSettings data objects associated with all forums in the given course
   *
   * @param courseId Course identifier
   * @param onlyFollowedForums true to load only followed forums
   * @param conn Connection to the database for reuse
   *
   * @return DataList<UserForumSettings>
   * @throws PersistenceException Thrown in the event of database error
   */
  public DataList<UserForumSettings> loadAllByCourseId(Id courseId, boolean onlyFollowedForums, Connection conn)
      throws PersistenceException;

  /**
   * Loads a UserForumsettings data objects associated with a user who has dashboard_blocked
   * @param userId user identifier
   *
   * @return blocked forum ids
   */
  public Collection<Id> loadBlockedForumIdsByUserId(final Id userId);

  /**
   * Loads the number of users who follows forum
   * @param forumId
   * @return Long - The number of people who follows this forum
   * @throws KeyNotFoundException Thrown if no Forum found with id
   * @throws PersistenceException Thrown in the event of database error
   */
  public Long loadCountByForum(Id forumId) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Looks up the registered implementation by TYPE through the database persistence manager. TYPE
   * must match the key the implementation is registered under.
   */
  public static final class Default
  {
    /**
     * points to the default implementation for this interface
     *
     * @return UserForumSettingsDbLoader
     * @throws PersistenceException
     */
    public static UserForumSettingsDbLoader getInstance()
        throws PersistenceException
    {
      // Resolves the manager on every call. No instance is cached here.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast fails with ClassCastException if whatever is registered under TYPE is not a
      // UserForumSettingsDbLoader.
      return (UserForumSettingsDbLoader) pm.getLoader(TYPE);
    }
  }
}
