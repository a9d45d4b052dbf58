/*
 * Declares the writes to per-user message states. These cover saving one state, changing read
 * status for a message, a thread, or a forum's messages by author, counting messages as read,
 * marking a message unread for every user, and deleting by state, user or message. Nearly every
 * operation has an overload that takes a Connection. Default looks up the implementation from the
 * database persistence manager under TYPE on each call.
 */
package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Saves and deletes users' read and subscription states of discussion messages.
 */
public interface UserMsgStateDbPersister extends Persister
{
  public void persist(UserMsgState UserMsgState) throws ValidationException, PersistenceException;
  public void persist(UserMsgState UserMsgState, Connection con) throws ValidationException, PersistenceException;
  public void updateReadStatusByMsgId(boolean read, Id msgId, Id userId) throws PersistenceException;
  public void updateReadStatusByMsgId(boolean read, Id msgId, Id userId, Connection con) throws PersistenceException;
  /**
   * The two thread forms differ only by the authorId argument, and both name the thread by its top
   * message id.
   */
  public void updateThreadReadStatusByTopMsgIdAndAuthorId(boolean read, Id topMsgId, Id userId, Id authorId) throws PersistenceException;
  public void updateThreadReadStatusByTopMsgIdAndAuthorId(boolean read, Id topMsgId, Id userId, Id authorId, Connection con) throws PersistenceException;
  public void updateThreadReadStatusByTopMsgId(boolean read, Id topMsgId, Id userId) throws PersistenceException;
  public void updateThreadReadStatusByTopMsgId(boolean read, Id topMsgId, Id userId, Connection con) throws PersistenceException;
  /**
   * Unlike the other read-status updates, this one has no Connection overload.
   */
  public void updateReadStatusByForumIdAndAuthorId(boolean read, Id forumId, Id userId, Id authorId) throws PersistenceException;
  /**
   * Four overloads combine an optional Connection with an optional setReadIndToTrue flag. In the
   * four-argument form, the Connection comes before the flag.
   */
  public void incrementMessagesReadCount(List<Id> messageIds, Id userId) throws PersistenceException;
  public void incrementMessagesReadCount(List<Id> messageIds, Id userId, Connection con) throws PersistenceException;
  public void incrementMessagesReadCount(List<Id> messageIds, Id userId, boolean setReadIndToTrue) throws PersistenceException;
  public void incrementMessagesReadCount(List<Id> messageIds, Id userId, Connection con, boolean setReadIndToTrue) throws PersistenceException;
  /**
   * Takes only the message id, because the change applies to every user rather than to one.
   */
  public void updateReadStatusToUnreadForAllUsers(Id msgId) throws PersistenceException;
  public void updateReadStatusToUnreadForAllUsers(Id msgId, Connection con) throws PersistenceException;
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
  /**
   * All three delete pairs name their parameter id; the method name tells which key it holds.
   */
  public void deleteByUserId(Id id) throws KeyNotFoundException, PersistenceException;
  public void deleteByUserId(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
  public void deleteByMsgMainId(Id id) throws KeyNotFoundException, PersistenceException;
  public void deleteByMsgMainId(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public static final String TYPE = "UserMsgStateDbPersister";

  /**
   * Keeps no instance, so each getInstance call asks the persistence manager again.
   */
  public static final class Default
  {
    public static UserMsgStateDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast works only if the manager registered this interface under TYPE; any other object
      // fails with ClassCastException.
      return (UserMsgStateDbPersister) pm.getPersister( TYPE );
    }
  }
}
