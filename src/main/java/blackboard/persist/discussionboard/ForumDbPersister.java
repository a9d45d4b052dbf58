package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Forum;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * An interface to ForumDbPersister.
 *
 */
@PublicAPI
public interface ForumDbPersister extends Persister {
  /**
   * Each operation has a form that manages its own connection and one that uses the caller's, so
   * it can join the caller's transaction.
   */
  public void persist(Forum forum) throws ValidationException, PersistenceException;

  public void persist(Forum forum, Connection connection) throws ValidationException, PersistenceException;

  /**
   * KeyNotFoundException is declared for when no forum has this id.
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes every forum under the given conference.
   */
  public void deleteByConferenceId(Id conferenceId) throws KeyNotFoundException, PersistenceException;

  public void deleteByConferenceId(Id conferenceId, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * newPosition is the forum's target place in its ordering.
   */
  public void reposition(Id forumId, int newPosition) throws KeyNotFoundException, PersistenceException;

  public void reposition(Id forumId, int newPosition, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * @deprecated use {@link ForumDbPersister#syncGroupName(Id,String,String)}
   *
   * @param groupId
   * @param newName
   * @throws PersistenceException
   */
  @Deprecated
  public void syncGroupName(final Id groupId, final String newName) throws PersistenceException;

  /**
   * The old name is given as well as the new one, which the deprecated two-argument form cannot
   * do.
   */
  public void syncGroupName(final Id groupId, final String oldName, final String newName) throws PersistenceException;

  /**
   * Ensure that any queued messages meant for a particular forum are published.
   *
   * @param forum The forum for which the messages have been queued.
   * @throws PersistenceException
   */
  public void publishQueuedMessages(Forum forum) throws PersistenceException;

  /**
   * Ensure that any queued messages meant for a particular forum are published.
   *
   * @param forum The forum for which the messages have been queued.
   * @param connection The database connection
   * @throws PersistenceException
   */
  public void publishQueuedMessages(Forum forum, Connection connection) throws PersistenceException;

	/**
	 * Generates a new UUID for the given forum.
	 */
  public void generateAndPersistUuid( final Forum forum, final boolean persist);
  /**
   * Registry key used by Default.getInstance to look up the persister.
   */
  public static final String TYPE = "ForumDbPersister";

  /**
   * A factory object to obtain a ForumDbPersister object.
   *
   */
  public static final class Default
  {
    /**
     * Resolved through the DB persistence manager on every call; nothing is cached.
     */
    public static ForumDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Fails with ClassCastException if the object registered under TYPE does not implement
      // ForumDbPersister.
      return (ForumDbPersister)pm.getPersister(TYPE);
    }
  }
}
