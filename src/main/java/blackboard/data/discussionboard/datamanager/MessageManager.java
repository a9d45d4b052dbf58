/*
 * Declares the public contract for loading, saving and removing discussion-board messages and
 * their attachments, and for counting messages and replies by forum, thread, group or user.
 * MessageManagerFactory.getMessageManagerInstance supplies an implementation, a new
 * MessageManagerImpl on each call. Most methods report storage failures through
 * PersistenceException, lookups add KeyNotFoundException, and saves add ValidationException.
 */
package blackboard.data.discussionboard.datamanager;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.ReplyCountPerUser;
import blackboard.data.discussionboard.FirstAndOtherLevelReplyCounts;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.data.discussionboard.MessageCounts;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.BbServiceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.rest.util.ISODate;
import blackboard.util.lang.Prerelease;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@PublicAPI
@Prerelease
public interface MessageManager
{
  /**
   * Both lookup exceptions are declared, so a caller can handle KeyNotFoundException apart from
   * other persistence failures.
   */
  public Message loadById(Id messageId) throws PersistenceException, KeyNotFoundException;

  public Message loadTopThreadById(Id messageIdOfThread) throws PersistenceException, KeyNotFoundException;

  /**
   * Variant of the thread lookup that starts from a Message already loaded instead of an Id.
   */
  public Message loadTopThreadByMessage(Message message) throws PersistenceException, KeyNotFoundException;

  public Message loadWithStatus(Id messageId, Id userId) throws PersistenceException, KeyNotFoundException;

  /**
   * Loads the messages of a forum with the given lifecycle.
   */
  public List<Message> loadByForumIdAndLifecycle(Id forumId, Message.MessageLifecycle lifecycle)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Adds ValidationException to the lookup exceptions; the overload below takes an extra
   * eventsEnabled switch and declares the same three exceptions.
   */
  public void save(Message msg) throws ValidationException, PersistenceException, KeyNotFoundException;

  public void save(Message msg, boolean eventsEnabled) throws ValidationException, PersistenceException,
      KeyNotFoundException;

  /**
   * Extended save that also takes the course, the forum and context flags, and can fail with
   * BbServiceException, FileSystemException or IOException, so callers must handle file and
   * service errors as well as persistence ones; the overload below adds a fireEvent switch.
   */
  public void saveEx(Course course, Message msg, boolean isNm, boolean isReply, Forum forum, boolean isCourseContext)
      throws ValidationException, PersistenceException, KeyNotFoundException, BbServiceException, FileSystemException,
      IOException;

  public void saveEx(Course course, Message msg, boolean isNm, boolean isReply, Forum forum, boolean isCourseContext,
      boolean fireEvent) throws ValidationException, PersistenceException, KeyNotFoundException, BbServiceException,
      FileSystemException, IOException;

  /**
   * Declares KeyNotFoundException, unlike the two-argument overload further down, which declares
   * only PersistenceException and lets the caller limit removal to replies.
   */
  public void removeMessageById(Id messageId) throws PersistenceException, KeyNotFoundException;

  // DO NOT USE!
  @Deprecated
  public List<Message> collectMessagesByIds(String msgIds) throws PersistenceException, KeyNotFoundException;

  /**
   * Takes the ids as a string array rather than one string, plus the userId whose status the
   * messages are loaded with.
   */
  public List<Message> collectMessagesWithStatusByStringIds(String[] msgIds, Id userId, boolean isLargeThread)
      throws PersistenceException, KeyNotFoundException;
  
  public MessageAttachment loadAttachment(Id attachmentId) throws PersistenceException, KeyNotFoundException;

  public void removeAttachment(Id attachmentId) throws PersistenceException, KeyNotFoundException;

  /**
   * Works from a Message already in hand and declares no checked exceptions.
   */
  public String getParentBody(Message msg);
  
  public List<Message> collectMessagesWithStatusByThreadId(Id threadId, Id userId, boolean isLargeThread)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Batch form of the thread lookup: a list of thread Ids plus the forum Id, with the same userId
   * and isLargeThread arguments.
   */
  public List<Message> collectMessagesWithStatusByThreadIds(List<Id> threadIds, Id forumId, Id userId,
      boolean isLargeThread) throws PersistenceException, KeyNotFoundException;

  public List<Message> loadImmediateChildrenByMessageId(Id messageId) throws PersistenceException, KeyNotFoundException;

  public List<Message> collectMessagesByThreadId(Id threadId) throws PersistenceException, KeyNotFoundException;

  public List<Message> loadUnreadByForum(Id forumId, Id userId) throws PersistenceException, KeyNotFoundException;

  public List<Message> loadAllByForum(Id forumId) throws PersistenceException, KeyNotFoundException;

  public List<Message> collectUnreadRepliesToMeMessagesByUserIdAndForumId(Id userId, Id forumId, boolean userAuthor)
      throws PersistenceException, KeyNotFoundException;

  public List<Message> collectUnreadMessagesByUserIdAndForumId(Id userId, Id forumId, boolean includeUserAsAuthor)
      throws PersistenceException, KeyNotFoundException;

  public List<Message> collectUnreadMessagesByUserIdAndThreadId(Id userId, Id threadId, boolean includeUserAsAuthor)
      throws PersistenceException, KeyNotFoundException;

  public List<Message> collectUnreadRepliesToMeMessagesByUserIdAndThreadId(Id userId, Id threadId, boolean userAuthor)
      throws PersistenceException, KeyNotFoundException;

  public boolean containsOnlyCalculatedUserNames(Collection<Message> messages);

  /**
   * Returns ReplyCountPerUser<User> entries; the grouping criterion, the column name as a plain
   * String, the ISODate, a user Id list, an author switch and a user Id all come from the caller.
   */
  public List<ReplyCountPerUser<User>> loadMessageGroupByUserIdWhereColumnEquals(
      Message.MessageGroupCriteria messageGroupCriteria, Id id, String columnName, ISODate isoDate,
      List<Id> userIdList, boolean asAnAuthor, Id userId) throws KeyNotFoundException, PersistenceException;

  public void fireMessageEvent(Message message, boolean isModified);

  /**
   * Returned as a Map<Id, Id>, so each key Id appears at most once.
   */
  public Map<Id, Id> loadAllChildrenIdsWithUserIdsByMessageId(Id msgId) throws PersistenceException,
      KeyNotFoundException;

  /**
   * Returns a long, while the forum count further down returns an int.
   */
  public long loadCountByMessageId(Id msgId) throws PersistenceException;

  public List<Message> loadChildrenByForumIdMessageIdAndUserId(Id forumId, Id userId, Id msgId)
      throws KeyNotFoundException, PersistenceException;

  public MessageCounts loadMessageCountsByForumId(Id owningId, Id currentUserId) throws PersistenceException;

  /**
   * Returns a boolean and may throw ValidationException as well as PersistenceException.
   */
  public boolean truncateThread(Id msgId) throws PersistenceException, ValidationException;

  public void removeMessageById(Id msgId, boolean removeOnlyReplies) throws PersistenceException;

  public int loadCountByForumId(Id owningId, boolean isReadyToCount) throws PersistenceException;

  /**
   * this returns the level information
   */
  public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumIdAndGroup(Id forumId, Id groupId)
      throws PersistenceException;

  /**
   * Per-user counterpart of the group-based reply counts above, returning the same
   * FirstAndOtherLevelReplyCounts type.
   */
  public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumId(Id owningId, Id currentUserId)
      throws PersistenceException;

  /**
   * Takes the Message object rather than an Id, and adds isLastPostDeleted and a userId to the
   * removeOnlyReplies switch; it may also throw ValidationException.
   */
  public void removeMessage(Message msg, boolean removeOnlyReplies, boolean isLastPostDeleted, Id userId)
      throws PersistenceException, ValidationException;
}
