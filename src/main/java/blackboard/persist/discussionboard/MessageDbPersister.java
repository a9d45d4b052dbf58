package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Message;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * The persister interface for {@link Message}
 *
 */
@PublicAPI
public interface MessageDbPersister extends Persister
{
  /**
   * Type is used by the persistence framework to identify the implementation
   */
  public static final String TYPE = "MessageDbPersister";

  /**
   * Persists a Message
   * Validates
   *
   * @param dataObj Message
   *
   * @throws ValidationException If data object state is invalid.
   * @throws PersistenceException
   */
  public void persist(Message dataObj) throws ValidationException, PersistenceException;

  /**
   * Persists a Message
   * Validates
   *
   * @param dataObj Message
   * @param connection a managed Connection
   *
   * @throws ValidationException If data object state is invalid.
   * @throws PersistenceException
   */
  public void persist(Message dataObj, Connection connection)
      throws ValidationException, PersistenceException;

  /**
   * Removes a Message
   *
   * @param id identifier (primary key)
   *
   * @throws KeyNotFoundException If key not found
   * @throws PersistenceException
   *
   * @deprecated  The correct way to delete a message is calling
   *              {@link #deleteById(Id, Id, Connection)} method.
   */
  @Deprecated
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Removes a Message, its descendants and its attachments both
   * from the database and the filesystem.
   *
   * @param messageId identifier (primary key)
   * @param userId message owner
   *
   * @throws KeyNotFoundException If key not found
   * @throws PersistenceException
   */
  public void deleteById(Id messageId, Id userId) throws KeyNotFoundException, PersistenceException;


  /**
   * Removes a Message, its descendants and its attachments both
   * from the database and the filesystem.
   *
   * @param id identifier (primary key)
   * @param connection a managed Connection
   *
   * @throws KeyNotFoundException If key not found
   * @throws PersistenceException
   *
   * @deprecated  {@link #deleteById(Id, Id, Connection)} method should be used instead.
   */
  @Deprecated
  public void deleteById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Removes a Message, its descendants and its attachments both
   * from the database and the filesystem.
   *
   * @param messageId identifier (primary key)
   * @param userId Message owner
   * @param connection a managed Connection
   *
   * @throws KeyNotFoundException If key not found
   * @throws PersistenceException
   */
  public void deleteById(Id messageId, Id userId, Connection connection)
        throws KeyNotFoundException, PersistenceException;


  /**
   * Removes all discussion board messages in the forum
   *
   * @param forumId
   *
   * @throws KeyNotFoundException If forum key not found
   * @throws PersistenceException
   */
  public void deleteByForumId(Id forumId) throws KeyNotFoundException, PersistenceException;


  /**
   * Removes all discussion board messages in the forum
   *
   * @param forumId
   *
   * @throws KeyNotFoundException If forum key not found
   * @throws PersistenceException
   */
  public void deleteByForumId(Id forumId, Connection connection)
      throws KeyNotFoundException, PersistenceException;


  /**
   * Updates the life cycle and thread lock of the given message
   *
   * @param msg
   * @param connection
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void saveMessageLifeCycleAndThreadLock(Message msg, Connection connection)
      throws ValidationException, PersistenceException;

  /**
   * Updates the life cycle and thread lock of the given message
   * @param msg
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void saveMessageLifeCycleAndThreadLock(Message msg)
      throws ValidationException, PersistenceException;

  /**
   * This method saves the message hit count for a message.
   * The persister don't validate the message object.
   *
   * @param msg
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void saveMessageHitCount(Message msg)
      throws ValidationException, PersistenceException;

  /**
   * This method saves the message hit count for a message.
   * The persister don't validate the message object.
   *
   * @param msg
   * @param connection
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void saveMessageHitCount(Message msg, Connection connection)
      throws ValidationException, PersistenceException;

  /**
   * Persister to update userId for de-anonymizable threads of a forum
   * and de-anonymize the threads
   * @param courseUser
   * @param forumId
   * @throws PersistenceException 
   */
  public void changeAuthorOfDeAnonymizableThreads(User courseUser, Id forumId) throws PersistenceException;
  
  /**
   * Persister to clear de-anonymized flag and put back the threads
   * as anonymizable
   * @param forumId
   * @throws PersistenceException 
   */
  public void clearDeAnonymizedThreadsFlag(Id forumId) throws PersistenceException;

  /**
   * Removes the linkrefId column content for the archived messages for the top levels 
   * after a conference was archived. 
   * 
   * @throws PersistenceException 
   */
  public void removeLinkrefidForAllArchivedMessages()
      throws PersistenceException;
  
  /**
   * Deletes the archived messages which has no linkrefid set.
   * 
   * @throws PersistenceException
   */
  public void clearArchiveMessages() throws PersistenceException;


  /**
   * Looks up the registered persister by TYPE through the database persistence manager. TYPE must
   * match the key the implementation is registered under.
   */
  public static final class Default
  {
    /**
     * points to the default implementation for this interface
     *
     * @return MessageDbPersister
     * @throws PersistenceException 
     */
    public static MessageDbPersister getInstance()
        throws PersistenceException
    {
      // Resolves the manager on every call. No instance is cached here.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Uses getPersister rather than getLoader. The cast fails with ClassCastException if the
      // object registered under TYPE is not a MessageDbPersister.
      return (MessageDbPersister) pm.getPersister(TYPE);
    }
  }
}
