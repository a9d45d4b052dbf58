/*
 * Declares the public contract for one user's state on a message: creating, saving and loading
 * that state, and changing read state, read counts, flag, rating and subscription, at the level of
 * a message, a thread, a thread or forum filtered by author, or all users.
 */
package blackboard.data.discussionboard.datamanager;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

import java.util.List;

/**
 * Creates, saves and loads UserMsgStates of messages.
 */
@PublicAPI
@Prerelease
public interface UserMsgStateManager
{
  public UserMsgState create(Id msgId, Id userId) throws PersistenceException, ValidationException;
  
  public void save(UserMsgState userMsgState) throws PersistenceException, ValidationException;

  public List<UserMsgState> loadAllByMessageId(Id messageId) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Takes userId first and msgId second, the reverse of the order in the method name and in the
   * other methods here, so callers must pass the arguments in that order.
   */
  public UserMsgState loadByMessageIdAndUserId(Id userId, Id msgId) throws PersistenceException,
      KeyNotFoundException;

  /**
   * Takes and returns a list of messages and declares plain Exception, so callers must catch
   * Exception itself.
   */
  public List<Message> updateUserMessageReadCount(List<Message> messages, Id userId) throws Exception;

  public UserMsgState recordMessageReadStateAndReadCount(Id messageId, Id userId)
      throws PersistenceException, ValidationException;

  /**
   * Returns the indicator as a String and declares no checked exceptions.
   */
  public String getSubscribedInd(Id messageId, Id userId);

  public void setFlag(Id messageId, Id userId, boolean isFlagged) throws PersistenceException,
      ValidationException;

  public void setRating(Id messageId, Id userId, int rating) throws PersistenceException,
      ValidationException;

  public void setSubscribedInd(Id messageId, Id userId) throws PersistenceException,
      ValidationException;

  /**
   * Overload that also takes a subscribers String next to the message and user Ids.
   */
  public void setSubscribedInd(Id messageId, Id userId, String subscribers)
      throws PersistenceException, ValidationException;

  /**
   * isRead set to true marks the thread read for the user; false marks it unread.
   */
  public void setUserReadStateForThread(Id messageId, Id userId, boolean isRead)
      throws PersistenceException, ValidationException;

  public void setUserReadStateForThreadAndAuthor(Id threadId, Id userId, Id authorId, boolean isRead)
      throws PersistenceException;

  public void setUserReadStateForForumAndAuthor(Id forumId, Id userId, Id authorId, boolean isRead)
      throws PersistenceException;

  public void setUserReadStateForMessage(Id messageId, Id userId, boolean isRead)
      throws PersistenceException, ValidationException;

  public void setUserReadStateToUnreadForAllUsers(Id userId) throws PersistenceException;

  /**
   * Takes a list of message Ids and an isReadIncrement switch, so one call covers many messages
   * for the same user.
   */
  public void incrementMessagesReadCount(List<Id> msgIds, Id userId, boolean isReadIncrement)
      throws PersistenceException;

}
