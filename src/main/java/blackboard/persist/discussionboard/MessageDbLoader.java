package blackboard.persist.discussionboard;

import blackboard.base.BbList;
import blackboard.data.discussionboard.FirstAndOtherLevelReplyCounts;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageCounts;
import blackboard.data.discussionboard.MessageGroupByUserIdWhereColumnEquals;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DataList;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.rest.util.ISODate;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The loader interface for {@link Message}
 *
 */
@PublicAPI
public interface MessageDbLoader extends Loader
{
  /**
   * Type is used by the persistence framework to identify the implementation
   */
  public static final String TYPE = "MessageDbLoader";

  /**
   * Loads a Message based on a unique identifier
   *
   * @param id Key (Identifier)
   * @return Message data object
   *
   * @throws KeyNotFoundException if no Message found with id
   * @throws PersistenceException Thrown in the event of database error
   */
  public Message loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a Message based on a unique identifier
   * <p>
   * Use this method if you have an open Database connection.
   *
   * @param id Key (Identifier)
   * @param connection Database connection to use.
   * @return Message data object
   *
   * @throws KeyNotFoundException if no Message found with id
   * @throws PersistenceException Thrown in the event of database error
   */
  public Message loadById(Id id, Connection connection) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Loads a Message based on a unique identifier.
   * Also loads all contained attachments if withAttachments
   * is true.
   *
   * @param id Key (Identifier)
   * @param withAttachments Loads all attachments if true
   * @return Message data object
   *
   * @throws KeyNotFoundException Thrown if no Attachment found with id
   * @throws PersistenceException Thrown in the event of database error
   */
  public Message loadById(Id id, Connection connection, boolean withAttachments)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a Message based on a unique identifier.
   * Also loads all contained attachments if withAttachments
   * is true.
   *
   * @param id Key (Identifier)
   * @param deep Load all attachment and child message level deep deep is 0 equals false
   *
   * @return Message data object
   *
   * @throws KeyNotFoundException Thrown if no Attachment found with id
   * @throws PersistenceException Thrown in the event of database error
   */
  public Message loadById(Id id, Connection connection, boolean deep, boolean deleted)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the top-level thread message for the given message id, opening its own connection. Like
   * the other loaders here, it throws KeyNotFoundException when no message matches the id.
   */
  public Message loadTopThreadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a Message based on a unique linkrefId.
   *
   * @param linkRefId linkRefId of the message
   * @return Message data object
   *
   * @throws KeyNotFoundException Thrown if no Attachment found with linkrefId
   * @throws PersistenceException Thrown in the event of database error
   */
  @Deprecated
  public Message loadThreadByLinkRefId(String linkRefId) throws PersistenceException;

  /**
   * Loads a Message based on a unique linkrefId.
   *
   * @param linkRefId linkRefId of the message
   * @return Message data object
   *
   * @throws KeyNotFoundException Thrown if no Attachment found with linkrefId
   * @throws PersistenceException Thrown in the event of database error
   */
  public Message loadThreadByLinkRefId(Id forumId, String linkRefId) throws PersistenceException;

  /**
   * Loads a Message Id based on a unique linkrefId.
   *
   * @param linkRefId linkRefId of the message
   * @return Message Id
   *
   * @throws KeyNotFoundException Thrown if no Attachment found with linkrefId
   * @throws PersistenceException Thrown in the event of database error
   */
  public Id loadThreadIdByLinkRefId(Id forumId, String linkRefId) throws PersistenceException;

  /**
   * Load all Message data objects related to a forum or thread. In certain cases, thread id
   * is not known for first messages. So both forum id or thread id is used for searching.
   *
   * @param courseId
   * @return List<Message> data objects
   *
   * @throws PersistenceException Thrown in the event of database error
   */
  public List<Message> loadAllPotentialMessageListByCourseId(Id courseId)
      throws PersistenceException;

  /**
   * Same as the single-argument form, but runs on the caller's connection. Use it inside an
   * existing transaction so the read sees rows written earlier on that connection.
   */
  public Message loadTopThreadById(Id threadId, Connection connection)
      throws KeyNotFoundException, PersistenceException;


  /**
   * Load all Message data objects related to a forum.
   *
   * @param forumId Key (Identifier)
   * @return Collection Message data objects
   *
   * @throws KeyNotFoundException if no Message found with id
   * @throws PersistenceException Thrown in the event of database error
   */
  public BbList<Message> loadAllByForumId(Id forumId) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Load all Message data objects related to a forum.
   *
   * @param forumId Key (Identifier)
   * @param connection a managed Connection
   * @return Collection Message data objects
   *
   * @throws KeyNotFoundException if no Message found with id
   * @throws PersistenceException Thrown in the event of database error
   */
  public BbList<Message> loadAllByForumId(Id forumId, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Load all Message data objects related to a forum where lifecycle != 'Archived' and lifecycle !=
   * 'Viewable'.
   *
   * @param forumId Key (Identifier)
   * @return Collection Message data objects
   *
   * @throws KeyNotFoundException if no Message found with id
   * @throws PersistenceException Thrown in the event of database error
   */
  public BbList<Message> loadByForumId(Id forumId) throws KeyNotFoundException, PersistenceException;

  /**
   * Load all Message data objects related to a forum where lifecycle != 'Archived' and lifecycle !=
   * 'Viewable'.
   *
   * @param forumId Key (Identifier)
   * @param connection a managed Connection
   * @return BbList<Message> data objects
   *
   * @throws KeyNotFoundException if no Message found with id
   * @throws PersistenceException Thrown in the event of database error
   */
  public BbList<Message> loadByForumId(Id forumId, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Load all Message data objects related to a forum where lifecycle == lifecycle.
   *
   * @param forumId Key (Identifier)
   * @param lifecycle required lifecycle of returned messages
   * @return BbList<Message> data objects
   *
   * @throws KeyNotFoundException if no Message found with id
   * @throws PersistenceException Thrown in the event of database error
   */
  public BbList<Message> loadByForumIdAndLifeCycle(Id forumId,
      Message.MessageLifecycle lifecycle) throws KeyNotFoundException, PersistenceException;

  /**
   * Load all Message data objects related to a forum where lifecycle == lifecycle.
   *
   * @param forumId Key (Identifier)
   * @param lifecycle required lifecycle of returned messages
   * @param connection a managed Connection
   * @return BbList<Message> data objects
   *
   * @throws KeyNotFoundException if no Message found with id
   * @throws PersistenceException Thrown in the event of database error
   */
  public BbList<Message> loadByForumIdAndLifeCycle(Id forumId,
      Message.MessageLifecycle lifecycle, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Load all Message data objects related to a forum.
   *
   * @param forumId Key (Identifier)
   * @param connection a managed Connection
   * @param deep Load all attachment and child message level deep deep is 0 equals false
   * @return Collection Message data objects
   *
   * @throws KeyNotFoundException if no Message found with id
   * @throws PersistenceException Thrown in the event of database error
   */
  public BbList<Message> loadByForumId(Id forumId, Connection connection, boolean deep,
      boolean deleted) throws KeyNotFoundException, PersistenceException;

  /**
   * Load all Message data objects related to a forum with thread tree information with some other
   * information such as unread count, reply count, Find First / Find Last states.
   *
   * @param forumId Key (Identifier)
   * @param userId
   * @return List<Message> data objects
   *
   * @throws PersistenceException Thrown in the event of database error
   *
   * @deprecated The methods should not be used anymore.
   */
  @Deprecated
  public List<Message> loadTreeWithStatus(Id forumId, Id userId) throws PersistenceException;

  /**
   * Load all Message data objects related to a forum with thread tree information with some other
   * information such as unread count, reply count, Find First / Find Last states.
   *
   * @param forumId Key (Identifier)
   * @param userId
   * @param connection a managed Connection
   * @return List<Message> data objects
   *
   * @throws PersistenceException Thrown in the event of database error
   *
   * @deprecated The methods should not be used anymore.
   */
  @Deprecated
  public List<Message> loadTreeWithStatus(Id forumId, Id userId, Connection connection)
      throws PersistenceException;

  /**
   * Load a Message data objects related to Id with unreplied and max depth status.
   *
   * @param Id messageId
   * @param userId
   * @return Message data objects
   *
   * @throws PersistenceException Thrown in the event of database error
   */
  public Message loadWithStatusByIdAndUserId(Id messageId, Id userId) throws PersistenceException;

  /**
   * Load a Message data objects related to Id with unreplied and max depth status.
   *
   * @param Id messageId
   * @param userId
   * @param connection a managed Connection
   * @return Message data objects
   *
   * @throws PersistenceException Thrown in the event of database error
   */
  public Message loadWithStatusByIdAndUserId(Id messageId, Id userId, Connection connection)
      throws PersistenceException;

  /**
   * Load Message data objects by their Ids.
   *
   * @param String messageIds
   * @return List<Message> data objects
   *
   * @throws KeyNotFoundException Thrown if no record found for Id
   * @throws PersistenceException Thrown in the event of database error
   *
   * @deprecated Replaced by
   *             {@link #loadMessagesByMsgIdsWithStatus(List, Id, boolean, boolean, boolean)}
   *             The deprecated methods should not be used anymore.
   */
  @Deprecated
  public List<Message> collectMessagesByIds(String messageIds) throws PersistenceException,
      KeyNotFoundException;

  /**
   * Load Message data objects by their Ids.
   *
   * @param String messageIds
   * @param connection a managed Connection
   * @return List<Message> data objects
   *
   * @throws KeyNotFoundException Thrown if no record found for Id
   * @throws PersistenceException Thrown in the event of database error
   *
   * @deprecated Replaced by
   *             {@link #loadMessagesByMsgIdsWithStatus(List, Id, boolean, boolean, boolean)}
   *             The deprecated methods should not be used anymore.
   */
  @Deprecated
  public List<Message> collectMessagesByIds(String messageIds, Connection connection)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Load Message data objects by their userId and forumId.
   *
   * @param Id userId
   * @param Id forumId
   * @return List<Message> data objects
   *
   * @throws KeyNotFoundException Thrown if no record found for Id
   * @throws PersistenceException Thrown in the event of database error
   *
   * @deprecated Replaced by
   *             {@link #loadMessagesByForumIdAndAuthorIdWithStatus(Id, Id,Id,
   *             boolean, boolean, boolean, Connection)}
   *             The deprecated methods should not be used anymore.
   */
  @Deprecated
  public List<Message> collectMessagesByUserIdAndForumId(Id userId, Id forumId)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Load Message data objects by their userId and forumId.
   *
   * @param Id userId
   * @param Id forumId
   * @param connection a managed Connection
   * @return List<Message> data objects
   *
   * @throws KeyNotFoundException Thrown if no record found for Id
   * @throws PersistenceException Thrown in the event of database error
   *
   * @deprecated Replaced by
   *             {@link #loadMessagesByForumIdAndAuthorIdWithStatus(Id, Id,Id,
   *             boolean, boolean, boolean, Connection)}
   *             The deprecated methods should not be used anymore.
   */
  @Deprecated
  public List<Message> collectMessagesByUserIdAndForumId(Id userId, Id forumId, Connection connection)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Load Message data objects by their userId and threadId.
   *
   * @param Id userId
   * @param Id threadId
   * @return List<Message> data objects
   *
   * @throws KeyNotFoundException Thrown if no record found for Id
   * @throws PersistenceException Thrown in the event of database error
   *
   * @deprecated Replaced by
   *             {@link #loadMessagesByThreadIdAndAuthorIdWithStatus(Id, Id, Id,
   *             boolean, boolean, boolean, Connection)}
   *             and it provides the same information.
   *             The deprecated methods should not be used anymore.
   */
  @Deprecated
  public List<Message> collectMessagesByUserIdAndThreadId(Id userId, Id threadId)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Load Message data objects by their userId and threadId.
   *
   * @param Id userId
   * @param Id threadId
   * @param connection a managed Connection
   * @return List<Message> data objects
   *
   * @throws KeyNotFoundException Thrown if no record found for Id
   * @throws PersistenceException Thrown in the event of database error
   *
   * @deprecated Replaced by
   *             {@link #loadMessagesByThreadIdAndAuthorIdWithStatus(Id, Id, Id,
   *             boolean, boolean, boolean, Connection)}
   *             and it provides the same information.
   *             The deprecated methods should not be used anymore.
   */
  @Deprecated
  public List<Message> collectMessagesByUserIdAndThreadId(Id userId, Id threadId, Connection connection)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Load Message data objects by their threadId.
   *
   * @param Id threadId
   * @return List<Message> data objects
   *
   * @throws KeyNotFoundException Thrown if no record found for Id
   * @throws PersistenceException Thrown in the event of database error
   *
   * @deprecated Replaced by
   *             {@link #loadThreadWithStatus(Id, Id, Connection)}
   *             and it provides the same information.
   *             The deprecated methods should not be used anymore.
   */
  @Deprecated
  public List<Message> collectMessagesByThreadId(Id threadId)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Load Message data objects by their threadId.
   *
   * @param Id threadId
   * @param connection a managed Connection
   * @return List<Message> data objects
   *
   * @throws KeyNotFoundException Thrown if no record found for Id
   * @throws PersistenceException Thrown in the event of database error
   *
   * @deprecated Replaced by
   *             {@link #loadThreadWithStatus(Id, Id, Connection)}
   *             and it provides the same information.
   *             The deprecated methods should not be used anymore.
   */
  @Deprecated
  public List<Message> collectMessagesByThreadId(Id threadId, Connection connection)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Load all Message and Tag data objects of a thread along with unreplied and unread status.
   * Includes tag information. Includes user name to be displayed except anonymous users.
   * Level attribute is also included for each message.
   *
   * @param threadId Key (Identifier)
   * @param userId Key (Identifier)
   * @return List<Message> data objects
   *
   * @throws PersistenceException Thrown in the event of database error
   *
   * @deprecated This is not used anymore.
   */
  @Deprecated
  public List<?> loadThreadWithStatus(Id threadId, Id userId) throws PersistenceException;

  /**
   * Load all Message and Tag data objects of a thread along with unreplied and unread status.
   * Includes tag information. Includes user name to be displayed except anonymous users.
   * Level attribute is also included for each message.
   *
   * @param threadId Key (Identifier)
   * @param userId Key (Identifier)
   * @param connection a managed Connection
   * @return List<Message> data objects
   *
   * @throws PersistenceException Thrown in the event of database error
   *
   * @deprecated This is not used anymore.
   */
  @Deprecated
  public List<?> loadThreadWithStatus(Id threadId, Id userId, Connection connection)
      throws PersistenceException;

  /**
   * Load multiple Message data objects based on search criteria.
   *
   * @param forumId Key (Identifier)
   * @param subject search string
   * @param body search string
   * @param author search string
   * @param tag search string (tag ids)
   * @param courseUserId used for preference check
   * @return List<Message> data objects
   *
   * @throws KeyNotFoundException Thrown if no record found for Id
   * @throws PersistenceException Thrown in the event of database error
   *
   * @deprecated Replaced by
   *             {@link #loadMessagesBySearchWithStatus(Id, String, Id, String, String, String,
   *             boolean, boolean, boolean)}
   *             It provides more search criteria and starting/ending message ids.
   *             The deprecated methods should not be used anymore.
   */
  @Deprecated
  public List<Message> collectMessagesBySearch(Id forumId, String subject, String body,
      String author, String tag, Id courseUserId) throws PersistenceException, KeyNotFoundException;

  /**
   * Load multiple Message data objects based on search criteria.
   *
   * @param forumId Key (Identifier)
   * @param subject search string
   * @param body search string
   * @param author search string
   * @param tag search string (tag ids)
   * @param courseUserId used for preference check
   * @param connection a managed Connection
   * @return List<Message> data objects
   *
   * @throws KeyNotFoundException Thrown if no record found for Id
   * @throws PersistenceException Thrown in the event of database error
   *
   * @deprecated Replaced by
   *             {@link #loadMessagesBySearchWithStatus(Id, String, Id, String, String, String,
   *             boolean, boolean, boolean)}
   *             It provides more search criteria and starting/ending message ids.
   *             The deprecated methods should not be used anymore.
   */
  @Deprecated
  public List<Message> collectMessagesBySearch(Id forumId, String subject, String body,
      String author, String tag, Id courseUserId, Connection connection)
        throws PersistenceException, KeyNotFoundException;

  /**
   * Load all children Message data objects of a message.
   *
   * @param messageId Key (Identifier)
   * @return List<Message> data objects
   *
   * @throws KeyNotFoundException Thrown if no record found for Id
   * @throws PersistenceException Thrown in the event of database error
   */
  public List<Message> loadImmediateChildrenByMessageId(Id messageId)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Load all children Message data objects of a message.
   *
   * @param messageId Key (Identifier)
   * @param connection a managed Connection
   * @return List<Message> data objects
   *
   * @throws KeyNotFoundException Thrown if no record found for Id
   * @throws PersistenceException Thrown in the event of database error
   */
  public List<Message> loadImmediateChildrenByMessageId(Id messageId, Connection connection)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Load all children Message data objects of a message.
   *
   * @param messageId Key (Identifier)
   * @param connection a managed Connection
   * @return Map<Id,Id> immediate children with user ids
   *
   * @throws KeyNotFoundException Thrown if no record found for Id
   * @throws PersistenceException Thrown in the event of database error
   */
  public Map<Id,Id> loadImmediateChildrenIdsWithUserIdsByMessageId(Id messageId, Connection connection)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Load all children Message data objects of a message.
   * This method loads descendents too.
   *
   * @param messageId Key (Identifier)
   * @return Map<Id,Id> topic with children messages user ids
   *
   * @throws KeyNotFoundException Thrown if no record found for Id
   * @throws PersistenceException Thrown in the event of database error
   */
  public Map<Id,Id> loadAllChildrenIdsWithUserIdsByMessageId(Id messageId)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Load all children Message data objects of a message.
   * This method loads descendents too.
   *
   * @param messageId Key (Identifier)
   * @param connection a managed Connection
   * @return Map<Id,Id> topic with children messages user ids
   *
   * @throws KeyNotFoundException Thrown if no record found for Id
   * @throws PersistenceException Thrown in the event of database error
   */
  public Map<Id,Id> loadAllChildrenIdsWithUserIdsByMessageId(Id messageId, Connection connection)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Load all message in a forum with their status specific
   * to user. These status are; unread state, unreplied state
   * and tags.
   *
   * @param forumId Key (Identifier)
   * @param userId Key (Identifier)
   * @param calculateUnreadDisplay for status of UnreadDisplay
   * @param calculateUnreadByUser for status of unread by User
   * @param returnTags for status of TagsList
   * @param deleted true if deleted all messsage in this forum will load out
   * @param connection database connection
   * @return List<Message> data objects
   *
   * @throws PersistenceException
   */
  public List<Message> loadMessagesByForumIdWithStatus(Id forumId, Id userId, boolean calculateUnreadDisplay,
      boolean calculateUnreadByUser, boolean returnTags, boolean returnAttachments, boolean deleted, Connection connection)
      throws PersistenceException;

  /**
   * Overload of the forum loader without the deleted flag. What it passes for deleted is left to
   * the implementation, so call the eight-argument form when deleted messages matter.
   */
  public List<Message> loadMessagesByForumIdWithStatus(Id forumId, Id userId, boolean calculateUnreadDisplay,
      boolean calculateUnreadByUser, boolean returnTags, boolean returnAttachments, Connection connection)
      throws PersistenceException;

  /**
   * Convenience overload that opens its own connection and leaves out the deleted flag. Its result
   * can therefore differ from the overload that takes deleted explicitly.
   */
  public List<Message> loadMessagesByForumIdWithStatus(Id forumId, Id userId, boolean calculateUnreadDisplay,
      boolean calculateUnreadByUser, boolean returnTags, boolean returnAttachments)
      throws PersistenceException;

  /**
   * Same as the full forum loader, but the implementation opens its own connection instead of
   * taking the caller's.
   */
  public List<Message> loadMessagesByForumIdWithStatus(Id forumId, Id userId, boolean calculateUnreadDisplay,
      boolean calculateUnreadByUser, boolean returnTags, boolean returnAttachments, boolean deleted)
      throws PersistenceException;

  /**
   * Load all message by authorId in a forum with their status specific
   * to user. These status are; unread state, unreplied state
   * and tags.
   *
   * @param forumId Key (Identifier)
   * @param userId Key (Identifier)
   * @param authorId Key (Identifier)
   * @param calculateUnreadDisplay for status of UnreadDisplay
   * @param calculateUnreadByUser for status of unread by User
   * @param returnTags for status of TagsList
   * @param connection database connection
   * @return List<Message> data objects
   *
   * @throws PersistenceException
   */
  public List<Message> loadMessagesByForumIdAndAuthorIdWithStatus(Id forumId, Id userId, Id authorId,
      boolean calculateUnreadDisplay, boolean calculateUnreadByUser, boolean returnTags, Connection connection)
      throws PersistenceException;

  /**
   * Connection-less form of the author filter within a forum. Two ids play different roles: userId
   * drives the unread and unreplied status, while authorId picks which messages are returned.
   */
  public List<Message> loadMessagesByForumIdAndAuthorIdWithStatus(Id forumId, Id userId, Id authorId,
      boolean calculateUnreadDisplay, boolean calculateUnreadByUser, boolean returnTags)
      throws PersistenceException;

  /**
   * Load all message by tagId in a forum with their status specific
   * to user. These status are; unread state, unreplied state
   * and tags.
   *
   * @param forumId Key (Identifier)
   * @param userId Key (Identifier)
   * @param tagId Key (Identifier)
   * @param calculateUnreadDisplay for status of UnreadDisplay
   * @param calculateUnreadByUser for status of unread by User
   * @param returnTags for status of TagsList
   * @param connection database connection
   * @return List<Message> data objects
   *
   * @throws PersistenceException
   */
  public List<Message> loadMessagesByForumIdAndTagIdWithStatus(Id forumId, Id userId,
      Id tagId, boolean calculateUnreadDisplay, boolean calculateUnreadByUser, boolean returnTags,
      Connection connection) throws PersistenceException;

  /**
   * Connection-less form of the tag filter within a forum. userId decides the per-user status
   * flags, and tagId limits the result to tagged messages.
   */
  public List<Message> loadMessagesByForumIdAndTagIdWithStatus(Id forumId, Id userId,
      Id tagId, boolean calculateUnreadDisplay, boolean calculateUnreadByUser, boolean returnTags)
      throws PersistenceException;

  /**
   * Load all message in a thread with their status specific
   * to user. These status are; unread state, unreplied state
   * and tags.
   *
   * @param threadId Key (Identifier)
   * @param userId Key (Identifier)
   * @param calculateUnreadDisplay for status of UnreadDisplay
   * @param calculateUnreadByUser for status of unread By User
   * @param returnTags for status of TagsList
   * @param deleted Load deleted thread
   * @param connection database connection
   * @return List<Message> data objects
   *
   * @throws PersistenceException
   */
  public List<Message> loadMessagesByThreadIdWithStatus(Id threadId, Id userId, boolean calculateUnreadDisplay,
      boolean calculateUnreadByUser, boolean returnTags, boolean returnAttachments, boolean deleted,
      Connection connection)   throws PersistenceException;

  /**
   * Thread loader without the deleted flag, running on the caller's connection. How deleted
   * messages are treated is up to the implementation.
   */
  public List<Message> loadMessagesByThreadIdWithStatus(Id threadId, Id userId, boolean calculateUnreadDisplay,
      boolean calculateUnreadByUser, boolean returnTags, boolean returnAttachments, Connection connection)
      throws PersistenceException;

  /**
   * Thread loader that opens its own connection and takes no deleted flag.
   */
  public List<Message> loadMessagesByThreadIdWithStatus(Id threadId, Id userId, boolean calculateUnreadDisplay,
      boolean calculateUnreadByUser, boolean returnTags, boolean returnAttachments)
      throws PersistenceException;

  /**
   * Thread loader with an explicit deleted flag that opens its own connection.
   */
  public List<Message> loadMessagesByThreadIdWithStatus(Id threadId, Id userId, boolean calculateUnreadDisplay,
      boolean calculateUnreadByUser, boolean returnTags, boolean returnAttachments, boolean deleted)
      throws PersistenceException;

  /**
   * Load all message in a threads with their status specific
   * to user. These status are; unread state, unreplied state
   * and tags.
   *
   * @param threadIds list of threadIds
   * @param forumId Key (Identifier)
   * @param userId Key (Identifier)
   * @param calculateUnreadDisplay for status of UnreadDisplay
   * @param calculateUnreadByUser for status of unread By User
   * @param returnTags for status of TagsList
   * @param connection database connection
   * @return List<Message> data objects
   *
   * @throws PersistenceException
   */
  public List<Message> loadMessagesByThreadIdsWithStatus(List<Id> threadIds, Id forumId, Id userId,
      boolean calculateUnreadDisplay, boolean calculateUnreadByUser, boolean returnTags,
      Connection connection) throws PersistenceException;

  /**
   * Connection-less form of the multi-thread loader. forumId is passed together with the thread
   * ids, so the thread ids are expected to belong to that forum.
   */
  public List<Message> loadMessagesByThreadIdsWithStatus(List<Id> threadIds, Id forumId, Id userId,
      boolean calculateUnreadDisplay, boolean calculateUnreadByUser, boolean returnTags)
      throws PersistenceException;

  /**
   * Load all message by authorId in a thread with their status specific
   * to user. These status are; unread state, unreplied state
   * and tags.
   *
   * @param threadId Key (Identifier)
   * @param userId Key (Identifier)
   * @param authorId Key (Identifier)
   * @param calculateUnreadDisplay for status of UnreadDisplay
   * @param calculateUnreadByUser for status of unread by User
   * @param returnTags for status of TagsList
   * @param connection database connection
   * @return List<Message> data objects
   *
   * @throws PersistenceException
   */
  public List<Message> loadMessagesByThreadIdAndAuthorIdWithStatus(Id threadId, Id userId, Id authorId,
      boolean calculateUnreadDisplay, boolean calculateUnreadByUser, boolean returnTags, Connection connection)
      throws PersistenceException;

  /**
   * Connection-less form of the author filter within a thread. userId is the viewer for status,
   * and authorId picks the messages.
   */
  public List<Message> loadMessagesByThreadIdAndAuthorIdWithStatus(Id threadId, Id userId, Id authorId,
      boolean calculateUnreadDisplay, boolean calculateUnreadByUser, boolean returnTags)
      throws PersistenceException;

  /**
   * Load the given messages with their status specific
   * to user. These status are; unread state, unreplied state
   * and tags.
   *
   * @param messageIds list of messageIds
   * @param userId Key (Identifier)
   * @param calculateUnreadDisplay for status of UnreadDisplay
   * @param calculateUnreadByUser for status of unread By User
   * @param returnTags for status of TagsList
   * @param connection database connection
   * @return List<Message> data objects
   *
   * @throws PersistenceException
   */
  public List<Message> loadMessagesByMsgIdsWithStatus(List<Id> messageIds, Id userId, boolean calculateUnreadDisplay,
      boolean calculateUnreadByUser, boolean returnTags, Connection connection)
      throws PersistenceException;

  /**
   * Connection-less form of loading the listed message ids with their per-user status.
   */
  public List<Message> loadMessagesByMsgIdsWithStatus(List<Id> messageIds, Id userId, boolean calculateUnreadDisplay,
      boolean calculateUnreadByUser, boolean returnTags)
      throws PersistenceException;

  /**
   * Load Message data objects based on search criteria.
   *
   * @param forumId Key (Identifier)
   * @param subject search string
   * @param userId Key (Identifier)
   * @param author search string
   * @param body search string
   * @param tag Key (Identifier)
   * @param calculateUnreadDisplay returns status of UnreadDisplay
   * @param calculateUnreadByUser returns status of unread by User
   * @param returnTags returns status of TagsList
   * @return List<Message> data objects
   *
   * @throws PersistenceException
   * @deprecated Replaced by
   *             {@link #loadMessagesBySearchWithStatus(Id, String, Id, String, Calendar, Calendar,
   *             boolean, boolean, boolean, Connection)}
   *             It will search by date instead of body and tag.
   *             The deprecated methods should not be used anymore.
   */
  @Deprecated
  public List<Message> loadMessagesBySearchWithStatus(Id forumId, String subject, Id author,
      String userId, String body, String tag, boolean calculateUnreadDisplay, boolean calculateUnreadByUser,
      boolean returnTags) throws PersistenceException;

  /**
   * Load Message data objects based on search criteria.
   *
   * @param forumId Key (Identifier)
   * @param subject search string
   * @param userId Key (Identifier)
   * @param author search string
   * @param body search string
   * @param tag Key (Identifier)
   * @param calculateUnreadDisplay returns status of UnreadDisplay
   * @param calculateUnreadByUser returns status of unread by User
   * @param returnTags returns status of TagsList
   * @param connection database connection
   * @return List<Message> data objects
   *
   * @throws PersistenceException
   * @deprecated Replaced by
   *             {@link #loadMessagesBySearchWithStatus(Id, String, Id, String, Calendar, Calendar,
   *             boolean, boolean, boolean, Connection)}
   *             It will search by date instead of body and tag.
   *             The deprecated methods should not be used anymore.
   */
  @Deprecated
  public List<Message> loadMessagesBySearchWithStatus(Id forumId, String subject, Id author,
      String userId, String body, String tag, boolean calculateUnreadDisplay, boolean calculateUnreadByUser,
      boolean returnTags, Connection connection) throws PersistenceException;

  /**
   * Load Message data objects based on search criteria.
   *
   * @param forumId Key (Identifier)
   * @param subject search string
   * @param userId Key (Identifier)
   * @param author Key (Identifier)
   * @param fromCal start of the searched date range
   * @param toCal end of the searched date range
   * @param calculateUnreadDisplay returns status for UnreadDisplay
   * @param calculateUnreadByUser returns status for unread By User
   * @param returnTags returns status for TagsList
   * @param connection database connection
   * @return List<Message> data objects
   *
   * @throws PersistenceException
   */
  public List<Message> loadMessagesBySearchWithStatus(Id forumId, String subject, Id author,
      String userId, Calendar fromCal, Calendar toCal, boolean calculateUnreadDisplay, boolean calculateUnreadByUser,
      boolean returnTags, Connection connection) throws PersistenceException;

  /**
   * Loads only the top-level threads of a forum, with per-user status and counts, on the caller's
   * connection. The three boolean flags switch the extra calculations on or off.
   */
  public List<Message> loadTopThreadsWithStatusAndCountsByForumId(Id forumId, Id userId,
      boolean calculateUnreadDisplay, boolean calculateUnreadByUser, boolean returnTags, Connection connection)
        throws PersistenceException;

  /**
   * Same as the connection form, but the implementation opens its own connection.
   */
  public List<Message> loadTopThreadsWithStatusAndCountsByForumId(Id forumId, Id userId,
      boolean calculateUnreadDisplay, boolean calculateUnreadByUser, boolean returnTags)
        throws PersistenceException;


  /**
   * Loads every message of a forum with its status and counts for the given user, on the caller's
   * connection. There are no flags to leave out the unread or tag calculations.
   */
  public List<Message> loadMessagesWithStatusAndCountsByForumId(Id forumId, Id userId,
      Connection connection) throws PersistenceException;

  /**
   * Connection-less form of loading all forum messages with their status and counts.
   */
  public List<Message> loadMessagesWithStatusAndCountsByForumId(Id forumId, Id userId)
      throws PersistenceException;

  /**
   * Load all children Message data objects of a message.
   *
   * @param messageId Key (Identifier)
   * @param forumId Key (Identifier)
   * @param userId Key (Identifier)
   * @param connection database connection
   * @return List<Message> data objects
   *
   * @throws PersistenceException
   */
  public List<Message> loadImmediateChildrenWithStatusAndCountsByMessageId(
      Id messageId, Id forumId, Id userId, Connection connection) throws PersistenceException;

  /**
   * Connection-less form of loading a message's immediate children with their status and counts.
   */
  public List<Message> loadImmediateChildrenWithStatusAndCountsByMessageId(
      Id messageId, Id forumId, Id userId) throws PersistenceException;

  /**
   * Load all children Message data objects of a message.
   *
   * @param messageId Key (Identifier)
   * @param forumId Key (Identifier)
   * @param userId Key (Identifier)
   * @return List<Message> data objects
   *
   * @throws PersistenceException
   */
  public List<Message> loadImmediateChildrenWithStatusAndCounts(
      Id messageId, Id forumId, Id userId) throws PersistenceException;

  /**
   * Load a message and its immediate sibling message data objects of a message.
   * This methods loads 3 levels of message. Messages will be sorted according to
   * depth of the message.
   *
   * @param groupId Key (Identifier)
   * @param userId Key (Identifier)
   * @param calculateUnreadDisplay return true to load unread display information
   * @param calculateUnreadByUser return true to load unread information
   * @param returnTags return true to load tag information
   * @param connection database connection
   * @return List<Message> data objects
   *
   * @throws PersistenceException
   */
  public List<Message> loadMessageThreadWithStatus(Id groupId, Id userId, boolean calculateUnreadDisplay,
      boolean calculateUnreadByUser, boolean returnTags, Connection connection) throws PersistenceException;

  /**
   * Connection-less form of loading a three-level message thread. Both forms take a groupId rather
   * than a thread or message id.
   */
  public List<Message> loadMessageThreadWithStatus(Id groupId, Id userId, boolean calculateUnreadDisplay,
      boolean calculateUnreadByUser, boolean returnTags) throws PersistenceException;


  /**
   * Load a message and its immediate sibling message data objects of a message.
   * This methods loads 3 levels of message. Messages will be sorted according to
   * depth of the message.
   *
   * @param groupId Key (Identifier)
   * @param userId Key (Identifier)
   * @param calculateUnreadDisplay return true to load unread display information
   * @param calculateUnreadByUser return true to load unread information
   * @param returnTags return true to load tag information
   * @return List<Message> data objects
   *
   * @throws PersistenceException
   */
  public List<Message> loadMessageThreadWithStatusAndTags(Id groupId, Id userId, boolean calculateUnreadDisplay,
      boolean calculateUnreadByUser, boolean returnTags) throws PersistenceException;

  /**
   * Load message counts of a conference.
   * Also total unreplied message count of conference.
   *
   * @param conferenceId Key (Identifier)
   * @param userId Key (Identifier)
   * @param connection database connection
   * @return MessageCounts counts of message and unreplied messages
   *
   * @throws PersistenceException
   */
  public MessageCounts loadMessageCountsByConferenceId(Id conferenceId, Id userId, Connection connection)
      throws PersistenceException;

  /**
   * Connection-less form of loading the message counts of a conference.
   */
  public MessageCounts loadMessageCountsByConferenceId(Id conferenceId, Id userId)
      throws PersistenceException;

  /**
   * Load message counts of a forum.
   * Also total unreplied message count of forum.
   *
   * @param forumId Key (Identifier)
   * @param userId Key (Identifier)
   * @param connection database connection
   * @return MessageCounts counts of message and unreplied messages
   *
   * @throws PersistenceException
   */
  public MessageCounts loadMessageCountsByForumId(Id forumId, Id userId, Connection connection)
      throws PersistenceException;

  /**
   * Connection-less form of loading the message counts of a forum.
   */
  public MessageCounts loadMessageCountsByForumId(Id forumId, Id userId)
      throws PersistenceException;

  /**
   * Load message counts of a thread.
   * Also total unreplied message count of thread.
   *
   * @param threadId Key (Identifier)
   * @param userId Key (Identifier)
   * @param connection database connection
   * @return MessageCounts counts of message and unreplied messages
   *
   * @throws PersistenceException
   */
  public MessageCounts loadMessageCountsByThreadId(Id threadId, Id userId, Connection connection)
      throws PersistenceException;

  /**
   * Connection-less form of loading the message counts of a thread.
   */
  public MessageCounts loadMessageCountsByThreadId(Id threadId, Id userId)
      throws PersistenceException;

  /**
   * Load message counts by through message ids.
   * Also total unreplied message count for all messages.
   *
   * @param messageIds Keys (Identifiers separated with comma)
   * @param userId Key (Identifier)
   * @param connection database connection
   * @return MessageCounts counts of message and unreplied messages
   *
   * @throws PersistenceException
   * @deprecated Use {@link #loadMessageCountsByMsgIds(List, Id, Connection)}
   */
  @Deprecated
  public MessageCounts loadMessageCountsByMsgIds(String messageIds, Id userId, Connection connection)
      throws PersistenceException;

  /**
   * Load message counts by through message ids.
   * Also total unreplied message count for all messages.
   *
   * @param messageIds Keys (Identifiers separated with comma)
   * @param userId Key (Identifier)
   * @return MessageCounts counts of message and unreplied messages
   *
   * @throws PersistenceException
   * @deprecated Use {@link #loadMessageCountsByMsgIds(List, Id)}
   */
  @Deprecated
  public MessageCounts loadMessageCountsByMsgIds(String messageIds, Id userId)
      throws PersistenceException;

  /**
   * Load message counts by through message ids.
   * Also total unreplied message count for all messages.
   *
   * @param messageIds Keys
   * @param userId Key (Identifier)
   * @param connection database connection
   * @return MessageCounts counts of message and unreplied messages
   *
   * @throws PersistenceException
   */
  public MessageCounts loadMessageCountsByMsgIds(List<Id> messageIds, Id userId,
      Connection connection) throws PersistenceException;

  /**
   * Load message counts by through message ids.
   * Also total unreplied message count for all messages.
   *
   * @param messageIds Keys
   * @param userId Key (Identifier)
   * @return MessageCounts counts of message and unreplied messages
   *
   * @throws PersistenceException
   */
  public MessageCounts loadMessageCountsByMsgIds(List<Id> messageIds, Id userId)
      throws PersistenceException;

  /**
   * Find previous and next thread ids of a specific thread in a forum
   *
   * @param forumId Key (Identifier)
   * @param threadId Key (Identifier)
   * @param userId Key (Identifier)
   * @param connection database connection
   * @return Id[] thread ids, first one if previous, second one is next thread.
   *
   * @throws PersistenceException
   */
  public Id []findPreviousAndNextThreadIdsInForum(Id forumId, Id threadId, Id userId, Connection connection)
      throws PersistenceException;

  /**
   * Connection-less form. It returns a two-element array: index 0 is the previous thread and index
   * 1 is the next thread.
   */
  public Id []findPreviousAndNextThreadIdsInForum(Id forumId, Id threadId, Id userId)
      throws PersistenceException;

  /**
   * Looks up a message by its link reference within a single forum. The deprecated
   * loadThreadByLinkRefId(String) takes no forum scope at all.
   */
  public Message loadByForumIdAndLinkRefId(Id forumId, String linkRefId) throws PersistenceException;

  /**
   * Load Message data objects by the deleted status of their grade column.
   *
   * @param gradeId
   * @param deleted true if load the deleted ones (gradeData.status='d')
   *
   * @return List<Message> data objects
   *
   * @throws PersistenceException Thrown in the event of database error
   */
  public List<Message> loadByForumIdAndGradeColumnDeletedStatus(Id gradeId, boolean deleted)
      throws PersistenceException;


  /**
   * Load the given Message data objects by the deleted status of their grade column.
   *
   * @param gradeId
   * @param messageIds
   * @param deleted true if load the deleted ones (gradeData.status='d')
   *
   * @return List<Message> data objects
   *
   * @throws PersistenceException Thrown in the event of database error
   */
  public List<Message> loadByMessageIdsAndGradeColumnDeletedStatus(Id gradeId, Id []messageIds,
      boolean deleted) throws PersistenceException;


  /**
   * Load all Message left and right pointers
   *
   * @param forumId
   * @param connection
   *
   * @return DataList<Message>
   *
   * @throws PersistenceException Thrown in the event of database error
   */
  public DataList<Message> loadMessageTreeByForumId(Id forumId, Connection connection)
      throws PersistenceException;
  
  
  /**
   * Load all Thread
   * Thread refer to the messages that their parent id == price message id
   * @param forumId
   * @param connection
   * @throws PersistenceException
   */
  public DataList<Message> loadTopThreadsByForumId(Id forumId, Connection connection)
      throws PersistenceException;
  

  /**
   * Load all Top Messages and Tag data objects of a forum. 
   * This method returns first level replying messages in thats forum 
   * including tag information.
   */

  public List<Message> loadTopByForumIdAndUsrIdAndLifeCycle(
      Id forumId, Id userId, List<Message.MessageLifecycle> lifecycleList)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Same as the three-argument form, but runs on the caller's connection.
   */
  public List<Message> loadTopByForumIdAndUsrIdAndLifeCycle(Id forumId, Id userId,
      List<Message.MessageLifecycle> lifecycleList, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Counts the top-level messages for one lifecycle value, whereas the list loaders take a list of
   * lifecycles. It declares no checked exceptions, so failures cannot surface as
   * PersistenceException.
   */
  public int loadTopCountByForumIdAndUsrIdAndLifeCycle(Id forumId, Id userId, Message.MessageLifecycle lifecycles);
  
  /**
   * Load thread count for a forum.
   * This doesn't filter the lifecycle message. It loads all
   * thread in a forum.
   *
   * @param forumId
   * @param connection
   * @return Count of thread in a forum
   * @throws PersistenceException
   */
  public int loadThreadCountsByForumId(Id forumId, Connection connection) throws PersistenceException;

  
  /**
   * Load thread count for a forum.
   * This doesn't filter the lifecycle message. It loads all
   * thread in a forum.
   *
   * @param forumId
   * @return Count of thread in a forum
   * @throws PersistenceException
   */
  public int loadThreadCountsByForumId(Id forumId) throws PersistenceException;


  /**
   * loads if any threads in a forum have de-anonymizable messages
   * @param forumId
   * @throws PersistenceException
   */
  public boolean hasDeAnonymizableThreads(Id forumId) throws PersistenceException;

  /**
   * Loads the userId of users who contributed the given message ids
   * @param tableName
   * @param forumId
   * @param columnName
   * @param date
   * @param ids
   * @param courseId
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<MessageGroupByUserIdWhereColumnEquals> loadMessageGroupByUserIdWhereColumnEquals(String tableName,
      Id forumId, String columnName, ISODate date, List<Id> ids, Id courseId)
      throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads the message count for the given message id.
   * 
   * @param messageId
   * @throws PersistenceException
   */
  public long loadCountByMessageId(Id messageId) throws PersistenceException;
  
  /**
   * Loads messages which are children of the give message in a topic.
   * @param forumId
   * @param messageId
   * @param userId
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Message> loadChildrenByForumIdMessageIdAndUserId(Id forumId, Id messageId,
      Id userId) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads all siblings, siblings' children and their grand children
   * id's starting from the given message id.
   *
   * @param messageId
   * @throws PersistenceException
   */
  public List<Id> loadSubThreeLevelMessageIdsFromMessageId(Id messageId)
      throws PersistenceException;
  
  
  /**
   * Loads course id from a message id
   * @param messageId
   * @return The course id of which the message belongs to
   */
  public Id getCourseId(Id messageId);

  /**
   * Loads message count for a forum
   * @param forumId
   * @param deleted
   * @return message count for the forum
   */
  public int loadCountByForumId(Id forumId, boolean deleted) throws PersistenceException;
  
  /**
   * loads first level and other level messages count by forum and group id
   * @param forumId
   * @param groupId
   * @throws PersistenceException
   */
  public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumIdAndGroup(
      Id forumId, Id groupId) throws PersistenceException;
  
  
  /**
   * loads first level and other level messages count by forum and group id
   * @param forumId
   * @param groupId
   * @throws PersistenceException
   */
  public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumIdAndGroup(
      Id forumId, Id groupId, Connection connection) throws PersistenceException;
  
  /**
   * loads first level and other level messages count by forum
   * @param forumId
   * @throws PersistenceException
   */
  public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumId(
      Id forumId, Id userId) throws PersistenceException;
  
  /**
   * loads first level and other level messages count by forum
   * @param forumId
   * @throws PersistenceException
   */
  public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumId(
      Id forumId, Id userId, Connection connection) throws PersistenceException;
  
  /**
   * Looks up the registered implementation by TYPE through the database persistence manager. TYPE
   * must match the key the implementation is registered under, or the lookup cannot return a
   * MessageDbLoader.
   */
  public static final class Default
  {
    /**
     * points to the default implementation for this interface
     *
     * @return MessageDbLoader
     * @throws PersistenceException
     */
    public static MessageDbLoader getInstance()
        throws PersistenceException
    {
      // Resolves the manager on every call. The loader instance is not cached in this class.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast fails with ClassCastException if whatever is registered under TYPE is not a
      // MessageDbLoader.
      return (MessageDbLoader) pm.getLoader(TYPE);
    }
  }
}
