package blackboard.data.discussionboard.datamanager.impl;

import blackboard.base.FormattedText;
import blackboard.data.BbFile;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.ReplyCountPerUser;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.FirstAndOtherLevelReplyCounts;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumProperties;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.Message.MessageGroupCriteria;
import blackboard.data.discussionboard.Message.MessageLifecycle;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.data.discussionboard.MessageCounts;
import blackboard.data.discussionboard.MessageGroupByUserIdWhereColumnEquals;
import blackboard.data.discussionboard.MessageTag;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.data.discussionboard.datamanager.ConferenceManager;
import blackboard.data.discussionboard.datamanager.ConferenceManagerFactory;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerEx;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerExFactory;
import blackboard.data.discussionboard.datamanager.DiscussionboardException;
import blackboard.data.discussionboard.datamanager.MessageManager;
import blackboard.data.discussionboard.datamanager.MessageManagerEx;
import blackboard.data.discussionboard.datamanager.UserMsgStateManager;
import blackboard.data.discussionboard.datamanager.UserMsgStateManagerFactory;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.discussionboard.MessageAttachmentDbLoader;
import blackboard.persist.discussionboard.MessageAttachmentDbPersister;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.discussionboard.MessageDbPersister;
import blackboard.persist.discussionboard.UserMsgStateDbLoader;
import blackboard.persist.discussionboard.impl.MessageDbMap;
import blackboard.persist.discussionboard.impl.MessageTagDAO;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.BbServiceException;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.discussionboard.DiscussionScoreProviderTool;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.DiscussionBoardFileManager;
import blackboard.platform.gradebook2.InteractiveActivityManager;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rest.util.ISODate;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbLoader;
import blackboard.platform.tagging.service.TagDbPersister;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

public class MessageManagerImpl implements MessageManager, MessageManagerEx
{
    @Override
  public Message loadById(final Id id) throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadById(id);
  }

  /**
   * @see blackboard.data.discussionboard.datamanager.MessageManagerEx#loadTopThreadById(blackboard.persist.Id)
   */
  @Override
  public Message loadTopThreadById(final Id message_id) throws PersistenceException, KeyNotFoundException
  {
    // The cache key is the id of the message asked about, not of the thread, so each reply gets
    // its own entry even when several replies share one top thread.
    Message message = _topThreadMap.get().get(message_id.toExternalString());
    // A null from the loader is stored too, but the null check sends that id to the database again
    // on the next call.
    if (message == null)
    {
      message = MessageDbLoader.Default.getInstance().loadTopThreadById(message_id);
      _topThreadMap.get().put(message_id.toExternalString(), message);
    }

    return message;
  }

  /**
   * Load the top thread for a message.  Currently this fires a READ activity.
   *
   * @param message
   * @return top thread
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Override
  public Message loadTopThreadByMessage(final Message message) throws PersistenceException, KeyNotFoundException
  {
    // The read activity fires before the top-level check, so it is sent even when the message
    // itself is returned.
    fireReadActivity(message);
    if (message.isTopLevelMessage())
    {
      return message;
    }
    
    return loadTopThreadById(message.getId());
  }

  /**
   * Returns a message with status information for a particular user.  This is used to indicate whether
   * a message is unread for the user, etc.
   *
   * @param msg_id
   * @param user_id
   * @return Message with UserMsgStatus 1 to 1 field set.
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Override
  public Message loadWithStatus(final Id msg_id, final Id user_id)
  throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadWithStatusByIdAndUserId(msg_id, user_id);
  }

  /**
   * Loads the messages of a forum that have the given lifecycle.
   *
   * @param id forum id
   * @param ml lifecycle
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Override
  public List<Message> loadByForumIdAndLifecycle(final Id id, final MessageLifecycle ml)
    throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadByForumIdAndLifeCycle(id,ml);
  }

  /**
   * Loads the messages of a forum that the user has not read yet.
   *
   * @param forum_id
   * @param user_id
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Override
  public List<Message> loadUnreadByForum(final Id forum_id, final Id user_id)
    throws PersistenceException, KeyNotFoundException
  {
    // Each message costs one extra state lookup. An empty or null list from the loader is returned
    // as is.
    List<Message> list = MessageDbLoader.Default.getInstance().loadByForumId( forum_id);

    Message message = null;
    List<Message> ls = new ArrayList<Message>();
    if(list != null && list.size() > 0)
    {
      UserMsgState ums = null;
      for(int i=0; i<list.size(); i++)
      {
    	  message =  list.get(i);
    	  try
    	  {
    	    ums = UserMsgStateDbLoader.Default.getInstance().loadByMsgMainIdAndUserId(message.getId(), user_id);
    	  }
    	  catch(KeyNotFoundException noState)
    	  {
    	    // No state row: the user never opened the message.
    	    ums = null;
    	  }
  	      // A message counts as unread when the user has no state for it or its read count is 0.
  	      if(ums == null || ums.getMsgReadCount() == 0)
  	      {
  	    	  ls.add(message);
  	      }

      }
      return ls;
    }
    return list;
  }
  
  /**
   * Loads a list of messages by the forum id.  
   *
   * @param forum_id
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Override
  public List<Message> loadAllByForum(final Id forum_id)
    throws PersistenceException, KeyNotFoundException
  {
    return  MessageDbLoader.Default.getInstance().loadAllByForumId( forum_id);
  }
  
  /**
   * Loads a list of messages by the forum id and user id.
   *
   * @param forum_id
   * @param user_id
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Override
  public List<Message> loadAllMessagesByForumIdAndUserId(final Id forum_id, final Id user_id)
  throws PersistenceException, KeyNotFoundException
  {
    // Filters in memory by author. Objects.equals lets a null user_id match only messages whose
    // author id is also null.
    List<Message> list = MessageDbLoader.Default.getInstance().loadByForumId( forum_id);
    Message message = null;
    List<Message> ls = new ArrayList<Message>();
    if(list != null && list.size() > 0)
    {
      for(int i=0; i<list.size(); i++)
      {
        	message =  list.get(i);
          if(Objects.equals(message.getUserId(), user_id))
          {
            ls.add(message);
          }
      }
      return ls;
    }
    return list;
  }

  /**
   * Load threads (top level messages) from a forum
   *
   * @param forum_id
   * @return list of Messages which are threads
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Override
  public List<Message> loadThreads(final Id forum_id) throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadByForumId(forum_id);
  }

  /**
   * Load threads with counts and status
   *
   * @param forumId
   * @param userId
   * @param loadTags
   * @param flagRollup true if bubbling up of flags should be enabled
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Override
  public List<Message> loadThreadsWithStatusByForumIdAndUserId(Id forumId, Id userId, boolean loadTags,
      boolean flagRollup) throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadTopThreadsWithStatusAndCountsByForumId(forumId,
                                                                                     userId, false, loadTags,
                                                                                     flagRollup);
  }

  @Override
  public List<Message> loadMessageWithStatusByParentMessageAndUserIds(Id messageId, Id userId)
  throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadMessageThreadWithStatus(messageId, userId, false, false, false);
  }

  @Override
  public void save(final Message message) throws ValidationException, PersistenceException,
    KeyNotFoundException
  {
    save(message, false);
  }
  
  /**  
   * Save a message. New messages and former drafts get the current edit and post dates.
   * A message saved with the DELETED lifecycle also sends a delete activity.
   * 
   * @param msg  
   * @param suppressEvent true to skip firing the message event
   * @throws ValidationException  
   * @throws PersistenceException  
   * @throws KeyNotFoundException  
   */  
  @Override
  public void save(final Message msg, boolean suppressEvent) 
    throws ValidationException, PersistenceException, KeyNotFoundException
  {
    // A null message is refused with a checked persistence error instead of failing later on a
    // null dereference.
    if (null == msg)
    {
      throw new PersistenceException("Cannot save a null message");
    }
    
    // These flags must be computed before persist. After persist the id is valid, and the starting
    // lifecycle may no longer show the message as a draft.
    boolean isAddAction = !Id.isValidPkId(msg.getId());
    boolean wasDraft = wasDraft(msg);
    
    // Publishing a former draft resets both dates to now, so the post shows when it was published
    // and not when the draft was started.
    if (msg.getEditDate() == null || wasDraft)
    {
      msg.setEditDate(Calendar.getInstance());
    }

    if(msg.getPostDate() == null || wasDraft)
    {
      msg.setPostDate(Calendar.getInstance());
    }

    MessageDbPersister.Default.getInstance().persist(msg);
    
    // Course id comes from the request context, not from the message. With no valid course, link
    // registration is skipped, but the delete activity below still receives that course id.
    Id courseId = ContextManagerFactory.getInstance().getContext().getCourseId();
    if (Id.isValid(courseId))
    {
      // Register any embedded resource links with the content system.
    	ContentSystemServiceExFactory.getInstance().getResourceLinkManager()
    							.registerEmbeddedResourceLinks(courseId, msg.getId(), msg.getBody());
    }

    // Events
    if (!suppressEvent)
    {
      // A former draft counts as newly posted, so publishing it raises a created event instead of
      // an update.
      fireMessageEvent(msg, (wasDraft || isAddAction));
    }
    
    // Send the delete activity for a deleted message
    if (MessageLifecycle.DELETED.equals(msg.getLifecycle()))
    {
      // The grade handle is looked up after persisting, by walking up from the message to its
      // top-level ancestor.
      String gradeHandle = getThreadGradeHandleForMessage(msg);
      Id userId = msg.getUserId();
      fireDeleteActivity(gradeHandle, courseId, userId);
    }
  }  


  /**
   * Saves the message life cycle and thread lock values only
   *
   * @param msg the Message object to be updated
   * @throws ValidationException not specific to DiscussionBoard
   * @throws PersistenceException details in the error message
   * @throws KeyNotFoundException not specific to DiscussionBoard
   */
  @Override
  public void saveLifeCycleAndThreadLock(final Message msg) throws ValidationException, PersistenceException,
    KeyNotFoundException
  {

    MessageDbPersister.Default.getInstance().saveMessageLifeCycleAndThreadLock(msg);

  }

  @Override
  public void saveAttachment(final Message msg, final MessageAttachment msgAttachment)
    throws ValidationException, PersistenceException, KeyNotFoundException {

    // Attach this file to our message.
    if (msgAttachment != null)
    {
      // The message is persisted again after the attachment is set, then the attachment is
      // persisted. A null attachment leaves both unchanged.
      msg.setAttachment(msgAttachment);
      MessageDbPersister.Default.getInstance().persist(msg);
      MessageAttachmentDbPersister.Default.getInstance().persist(msgAttachment);
    }

  }

  /**
   * Collect messages based on the ids passed
   *
   * @param ids
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Override
  public List<Message> collectMessagesByIds(String ids) throws PersistenceException,
    KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().collectMessagesByIds(ids);
  }

  /**
   * Collect messages with status based on the ids passed.
   *
   * @param messageIds
   * @param currentUserInContext current user
   * @param loadTags
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Override
  public List<Message> collectMessagesWithStatusByStringIds(String[] messageIds, Id currentUserInContext,
      boolean loadTags) throws PersistenceException, KeyNotFoundException
  {
    List<Id> msgIds = new ArrayList<Id>();
    // Each string is turned into a message Id. A null array throws NullPointerException.
    for (String messageId : messageIds)
    {
      msgIds.add(Id.generateId(Message.DATA_TYPE, messageId));
    }

    return MessageDbLoader.Default.getInstance().loadMessagesByMsgIdsWithStatus(msgIds, currentUserInContext, true, true,
        loadTags);
  }

  /**
   * Collect messages based on user id and forum id
   *
   * @param authorId author id
   * @param userId current user
   * @param forumId
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Override
  public List<Message> collectMessagesByUserIdAndForumId(Id authorId, Id userId, Id forumId, boolean loadTags)
      throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadMessagesByForumIdAndAuthorIdWithStatus(forumId, userId, authorId,
                                                                                            true, true, loadTags);
  }

  /**
   * Collect messages based on user id and thread id
   *
   * @param authorId author id
   * @param userId current user
   * @param threadId
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Override
  public List<Message> collectMessagesByUserIdAndThreadId(Id authorId, Id userId, Id threadId, boolean loadTags)
      throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadMessagesByThreadIdAndAuthorIdWithStatus(threadId, userId, authorId,
                                                                                             true, true, loadTags);
  }

  @Override
  public List<Message> collectMessagesWithStatusByThreadId(Id threadId, Id currentUserIdInContext, boolean loadTags)
      throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadMessagesByThreadIdWithStatus(threadId, currentUserIdInContext,
                                                                                  false, true, true, loadTags);
  }

  @Override
  public List<Message> collectMessagesWithStatusByThreadIds(List<Id> threadIds, Id forumId, Id currentUserId,
      boolean loadTags) throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadMessagesByThreadIdsWithStatus(threadIds, forumId, currentUserId,
                                                                                   true, true, loadTags);
  }

  @Override
  public List<Message> collectMessagesByThreadId(Id threadId) throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().collectMessagesByThreadId(threadId);
  }

  /**
   * Collect unread messages with status based on user id and forum id.
   *
   * @param userId
   * @param forumId
   * @param loadTags
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Override
  public List<Message> collectUnreadMessagesByUserIdAndForumId(Id userId, Id forumId, boolean loadTags)
      throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadMessagesByForumIdWithStatus(forumId, userId, true, true, true,
                                                                                 loadTags);
  }

  /**
   * Collect unread messages with status based on user id and thread id.
   *
   * @param userId
   * @param threadId
   * @param loadTags
   * @return list of messages with status
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Override
  public List<Message> collectUnreadMessagesByUserIdAndThreadId(Id userId, Id threadId, boolean loadTags)
      throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadMessagesByThreadIdWithStatus(threadId, userId, true, true, true,
                                                                                  loadTags);
  }

  /**
   * Collect unread replies to the user's messages with status based on user id and forum id.
   */
  @Override
  public List<Message> collectUnreadRepliesToMeMessagesByUserIdAndForumId(Id userId, Id forumId, boolean loadTags)
      throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadMessagesByForumIdWithStatus(forumId, userId, false, true, true, true,
                                                                                 loadTags);
  }

  /**
   * Collect unread replies to the user's messages with status based on user id and thread id.
   */
  @Override
  public List<Message> collectUnreadRepliesToMeMessagesByUserIdAndThreadId(
      Id userId, Id threadId, boolean loadTags) throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadMessagesByThreadIdWithStatus(
        threadId, userId, true, true, true, true, loadTags);
  }

  /**
   * Load attachment based on message id
   *
   * @param msgId
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Override
  public MessageAttachment loadAttachment(Id msgId) throws PersistenceException, KeyNotFoundException
  {
    return MessageAttachmentDbLoader.Default.getInstance().loadByMessageId(msgId);
  }

  /**
   * Saves attachment
   *
   * @param msgAttach
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Override
  public void saveAttachment(MessageAttachment msgAttach) throws ValidationException, PersistenceException,
    KeyNotFoundException
  {
    MessageAttachmentDbPersister.Default.getInstance().persist(msgAttach);
  }

  /**
   * Remove an attachment with corresponding id
   *
   * @param msgAttachId
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Override
  public void removeAttachment(Id msgAttachId) throws PersistenceException, KeyNotFoundException
  {
    MessageAttachmentDbPersister.Default.getInstance().deleteById(msgAttachId);
  }

  /**
   * Collect Messages by the given search criteria
   *
   * @return List of messages
   * @throws PersistenceException
   */
  @Override
  public List<Message> collectMessagesBySearch(Id userId, String keyword, Calendar startDate, Calendar endDate,
                                               String scopeLevel, Id scopeId, boolean loadTags)
    throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadMessagesBySearchWithStatus(userId, scopeLevel, scopeId, keyword,
                                                                                startDate, endDate, true, true, loadTags,
                                                                                null);
  }

  /**
   * Returns the messages as a TreeMap ordered by thread position (see LayerComparator). Every
   * message is hashed first, so parents can be found no matter where they sit in the list.
   */
  @Override
  public TreeMap<String, Message> reorderTree(List<Message> msgs)
  {
    Map<String,Message> msgs_hash = new HashMap<String,Message>();
    LayerComparator comp = new LayerComparator();
    TreeMap<String,Message> result_hash = new TreeMap<String,Message>(comp);

    for (Message msg : msgs)
    {
      msgs_hash.put(msg.getId().toExternalString(), msg);
    }
    for (Message msg : msgs)
    {
      // Two messages with the same key collapse into one map entry. The later message in the list
      // replaces the earlier one.
      String key = buildKey(msgs_hash, msg);
      result_hash.put(key, msg);
    }
    return result_hash;
  }

  /**
   * Builds a sort key from the chain of parent positions, root first. A root at position 2 with a
   * child at position 0 and a grandchild at position 3 gives "layer_2_0_3". When a parent is not
   * in the map, its part of the chain is dropped and the key starts with "_", for example "_3".
   */
  private String buildKey(Map<String, Message> msgs_hash, Message msg)
  {
    String key = "";

    Message parent = null;
    if (msg.getParentId() != null && msg.getParentId().isSet())
    {
      parent = msgs_hash.get(msg.getParentId().toExternalString());
      if (parent != null)
      {
        key = buildKey(msgs_hash, parent);
      }
      // A message that has a parent always gets at least one "_"-separated position after whatever
      // prefix the parent chain produced.
      return key + "_" + msg.getMessageStatus().getParentPosition();
    }
    else
    {
      return "layer_" +msg.getMessageStatus().getParentPosition();
    }
  }

  /**
   * Orders keys from buildKey so that a parent comes before its children and siblings follow their
   * parent positions. Index 0 ("layer" or an empty string) is skipped, so every later part must be
   * an integer, or parseInt throws NumberFormatException.
   */
  private static class LayerComparator implements Comparator<String>, Serializable
  {
	private static final long serialVersionUID = -8093456028392027828L;

	@Override
    public int compare(String key1, String key2)
    {
      String[] keys1 = key1.split("_");
      String[] keys2 = key2.split("_");
      int length = Math.min(keys1.length, keys2.length);
      // Parts are compared one index at a time up to the shorter key. If all of them match, the
      // shorter key (the ancestor) sorts first. Comparing "layer_1_2" with "layer_1_2_0" gives -1.
      for (int i=1; i<length; i++)
      {
        int value1 = Integer.parseInt(keys1[i]);
        int value2 = Integer.parseInt(keys2[i]);
        if (value1 != value2)
        {
          // Subtracting is enough here because parent positions are small non-negative integers.
          // Very large values of opposite sign would overflow.
          return value1 - value2;
        }
      }
      // Keys with equal parts and equal length compare as 0, so the TreeMap keeps only the last
      // message put under that key.
      return keys1.length - keys2.length;
    }
  }

  @Override
  public void recordMessageView(Message message, Id userId)
  {
    try
    {
      // increment the hit_count on the message

      int hitCount = message.getHitCount() + 1;
      message.setHitCount(hitCount);


      MessageDbPersister.Default.getInstance().saveMessageHitCount(message);

      UserMsgStateManager userMsgMgr = UserMsgStateManagerFactory.getInstance();
      userMsgMgr.recordMessageReadStateAndReadCount(message.getId(), userId);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error recording message view state", e);
    }

  }

@Override
public Message recordMessageHitCount(Message message) throws Exception {

	// Unlike recordMessageView, this goes through the full save, so dates may be set and a message
	// event fires.
	int hitCount = message.getHitCount();
	hitCount = hitCount + 1;

	message.setHitCount(hitCount);
	save(message);
	return message;
}

  /**
   * Retrieve parent message body for a given message
   *
   * @param message
   * @return
   */
  @Override
  public String getParentBody(Message message)
  {
    String parentBody = null;
    try
    {
      // Assumes the parent id is never null. A message with no parent returns null, while a load
      // failure returns "".
      if (message.getParentId().isSet())
      {
        Message pMsg = loadById(message.getParentId());
        parentBody = pMsg.getBody().getText();
      }
    }
    catch (Exception e)
    {
      parentBody = "";
    }
    return parentBody;
  }

  /**
   * Gets the returned original message for an explanation message.
   * @param explanationMsg
   * @return null if explanationMsg is null or the explanationMsg's parent id is null or not set,
   * otherwise return the message that is located at the mentioned id.
   * @throws PersistenceException
   */
  @Override
public Message getReturnMsgByExplanationMsg(final Message explanationMsg) throws PersistenceException
  {
    if(null != explanationMsg)
    {
      final Id returnedMsgId = explanationMsg.getParentId();
      if (null != returnedMsgId && returnedMsgId.isSet())
      {
        return loadById(returnedMsgId);
      }
    }
    return null;
  }

  /**
   * Indicates whether a message is a returned explanation.
   * @param msg
   * @return
   */
  @Override
public boolean isReturnedExplanation(Message msg)
  {
    // The legacy subject check runs only when the lifecycle is not REJECTED_EXPLANATION. It
    // assumes getLifecycle() is non-null.
    return null != msg && (msg.getLifecycle().equals(Message.MessageLifecycle.REJECTED_EXPLANATION) || isReturnedExplanationLegacyCheck(msg));
  }

  /**
   * Recognises explanation messages by their subject, so that explanations stored without the
   * REJECTED_EXPLANATION lifecycle are still found.
   *
   * @param msg the message to check
   * @return true if the message is an explanation
   */
  private boolean isReturnedExplanationLegacyCheck(final Message msg)
  {
    final BbResourceBundle dbBundle = BundleManagerFactory.getInstance().getBundle("discussion_board");
    // Matches the localized subject of the current bundle, so an explanation whose subject was
    // saved in another locale is not found. A null subject throws NullPointerException.
    return null != msg && msg.getSubject().equals(dbBundle.getString("moderation.explanation"));
  }

  /**
   * Get the child message and judge whether it is a returned explanation
   * @param messageId
   * @return
   * @throws PersistenceException
   */
  @Override
public Message getExplanationMessage(final Id messageId) throws PersistenceException
  {
    final List<Message> childMessageList = MessageDbLoader.Default.getInstance().loadImmediateChildrenByMessageId(messageId);
    // Only immediate children are searched, and the first explanation in loader order wins.
    for(Message msg : childMessageList)
    {
      if(isReturnedExplanation(msg))
      {
        return msg;
      }
    }
    return null;
  }

  /**
   * Creates the message which acts as the returned explanation, as a child of the returned message.
   *
   * @param parentMessage
   * @param explanation
   * @param user
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Override
public void createReturnMessage(final Message parentMessage, final FormattedText explanation, final User user)
     throws PersistenceException, ValidationException
  {

    // message author's information
    final BbResourceBundle dbBundle = BundleManagerFactory.getInstance().getBundle("discussion_board");
    final BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    final String postname = locale.formatName(user, BbLocale.Name.SHORT);

    final Message msg = new Message();
    msg.setForumId(parentMessage.getForumId());
    msg.setParentId(parentMessage.getId());
    msg.setThreadId(parentMessage.getThreadId());
    msg.setBody(explanation);
    // The subject must match the bundle string that the legacy check compares against.
    msg.setSubject(dbBundle.getString("moderation.explanation"));
    msg.setLifecycle(Message.MessageLifecycle.REJECTED_EXPLANATION);
    msg.setPostedName(postname);
    msg.setUserId(user.getId());  //set the explanation message's user to the returner not the original poster

    // Saved through save(), so the message gets current dates and a created or reply event.
    save(msg);
  }


  @Override
  public void removeAttachment(Id course_id, Id msgAttach_id)
  {



    try
    {
      final MessageAttachment msgAttach = MessageAttachmentDbLoader.Default.getInstance().loadById(msgAttach_id);
      final Id messageId = msgAttach.getParentMsgId();
      final FileSystemService fss = FileSystemServiceFactory.getInstance();
		final DiscussionBoardFileManager dMgr = (DiscussionBoardFileManager)fss.getFileManager(Message.DATA_TYPE);
      final File dbDir = dMgr.getRootDirectory(course_id, messageId);
      // The file path stored on the attachment is resolved under the message's root directory.
      final File attachDir = new File(dbDir, msgAttach.getFile().getPath());
      FileUtil.delete(attachDir);

      // The attachment row is kept, but its file is replaced with an empty, zero-length file
      // rather than deleted. All failures are only logged.
      msgAttach.setFile(new BbFile("", 0L));
      saveAttachment(msgAttach);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error removing attachment", e);
    }


  }


  @Override
  public MessageCounts loadMessageCountsByThreadId(Id msgId, Id userId) throws Exception
  {
    return MessageDbLoader.Default.getInstance().loadMessageCountsByThreadId(msgId, userId);
  }

  @Override
  public void addTagToMessage(Id messageId, String tag) throws PersistenceException, ValidationException
  {
    List<Id> ids = new ArrayList<Id>();
    ids.add(messageId);

     addTagToMessages(ids, tag);
  }


  @Override
  public void addTagToMessages(List<Id> messageIds, String tag) throws PersistenceException, ValidationException
  {


    // The tag is looked up or created once, before the loop, and then shared by every message.
    final Tag t = getOrCreateTag(tag);
    for (final Id messageId : messageIds)
    {
      try
      {
        // Each insert runs under its own savepoint, so a failed insert (logged as a duplicate tag)
        // rolls back only that row and the remaining messages still get the tag.
        DbUtil.callWithSavepointRollback(new Callable<Void>()
        {
          @Override
          public Void call() throws Exception
          {
            _msgTagDAO.persist(new MessageTag(messageId, t.getId()));
            return null;
          }
        });
      }
      catch (PersistenceRuntimeException e)
      {
        LogService logger = LogServiceFactory.getInstance();
        logger.logError("Message " + messageId.toExternalString() + " already has tag " + tag, e);
      }
    }
  }

  @Override
  public void removeTagFromMessage(Id messageId, String tag) throws PersistenceException, ValidationException
  {
    // Removing a tag that does not exist creates it first as a side effect.
    Tag t = getOrCreateTag(tag);
    _msgTagDAO.deleteByMessageIdAndTagId(messageId, t.getId());
  }

  @Override
  public List<Message> collectMessagesByForumIdAndTag(Id forumId, Id userId, Id tagId, boolean loadTags) throws Exception
  {
    return MessageDbLoader.Default.getInstance().loadMessagesByForumIdAndTagIdWithStatus(forumId, userId, tagId, true, true,
        loadTags);
  }

  private Tag getOrCreateTag(String tag) throws PersistenceException, ValidationException
  {
    Tag t = null;

    try
    {
      // Any missing tag value is persisted at once. Two callers racing on the same new value can
      // both try to insert it.
      t = TagDbLoader.Default.getInstance().loadByTagValue(tag);
    }
    catch (KeyNotFoundException e)
    {
      t = new Tag(tag);
      TagDbPersister.Default.getInstance().persist(t);
    }

    return t;
  }

  /**
   * Iterates through messages and checks whether all of them have calculated names
   *
   * @param messages list to check
   * @return true if every message has a calculated name
   */
  @Override
  public boolean containsOnlyCalculatedUserNames(Collection<Message> messages)
  {
    // Returns true for an empty collection. Despite its name, the flag is never changed.
    boolean isAnyUncalculated = true;
    for (Message msg : messages)
    {
      if (msg.getIsCalculatedName() == false)
        return false;
    }
    return isAnyUncalculated;
  }

  @Override
  public Id[] findPreviousAndNextThreadIdsInForum(Id forumId, Id threadId, Id userId) throws PersistenceException
  {
    return MessageDbLoader.Default.getInstance().findPreviousAndNextThreadIdsInForum(forumId, threadId, userId);
  }

  @Override
  public Id getCourseId(Id messageId) throws PersistenceException
  {
    return MessageDbLoader.Default.getInstance().getCourseId(messageId);
  }

  @Override
  public boolean hasDeAnonymizableThreads(Id courseId) throws PersistenceException
  {
    return MessageDbLoader.Default.getInstance().hasDeAnonymizableThreads(courseId);
  }

  @Override
  public void changeAuthorOfDeAnonymizableThreads(Id courseId, CourseMembership courseMembership)
      throws PersistenceException
  {
    // Refuses a membership from another course before any thread author is rewritten.
    if (!courseId.equals(courseMembership.getCourseId()))
    {
      String message = "Course Member %s is not a member of the Course %s";
      throw new IllegalArgumentException(String.format(
          message,
          courseMembership.getId().toExternalString(),
          courseId.toExternalString()));
    }
    MessageDbPersister.Default.getInstance()
                      .changeAuthorOfDeAnonymizableThreads(courseMembership.getUser(), courseId);
  }

  @Override
  public void clearDeAnonymizableThreadsFlag(Id courseId) throws PersistenceException
  {
    MessageDbPersister.Default.getInstance().clearDeAnonymizedThreadsFlag(courseId);
  }


  @Override
  public void saveEx(final Course course, final Message message, final boolean allowForumGrading, final boolean allowThreadGrading,
                     final Forum forum, final boolean postUserActivity) throws ValidationException, PersistenceException,
    KeyNotFoundException, BbServiceException, FileSystemException, IOException
  {
    saveEx(course, message, allowForumGrading, allowThreadGrading, forum, postUserActivity, false);
  }

  @Override
  public void saveEx(final Course course, final Message message, final boolean allowForumGrading,
                     final boolean allowThreadGrading, final Forum forum, final boolean postUserActivity,
                     final boolean suppressEvent)
      throws ValidationException, PersistenceException, KeyNotFoundException, BbServiceException, IOException
  {
    save(message, suppressEvent);
    if (postUserActivity)
    {
      String gradeHandle = null;
      ForumProperties fp = forum.getProperties();
      // The forum grade line item takes precedence over the thread grade handle. If neither
      // grading flag is set the handle stays null, and no post activity is sent.
      if (allowForumGrading)
      {
        gradeHandle = fp.getForumGradeLineitemPk();
      }
      else if (allowThreadGrading)
      {
        gradeHandle = getThreadGradeHandleForMessage(message);
      }

      // A null course skips the activity, but the message has already been saved.
      if (null != course)
      {
        firePostActivity(gradeHandle, course.getId());
      }
    }
  }

  public void fireReadActivity(final Message message)
  {
    Context context = ContextManagerFactory.getInstance().getContext();
    Id courseId = context.getCourseId();
    Id userId = context.getUserId();
    Id groupId = context.getGroupId();

    MessageEventManager.Factory.getInstance().processMessageRead(userId, courseId, groupId, message, null);
  }

  /**
   * Send a message posted activity to the LMS activity queue message.
   *
   * @param gradeHandle
   * @param courseId
   */
  private void firePostActivity(final String gradeHandle, final Id courseId)
  {
    // Empty or null handles mean the post is not graded, so no activity is queued.
    if (StringUtil.notEmpty(gradeHandle))
    {
      final InteractiveActivityManager mgr = InteractiveActivityManagerFactory.getInstance();
      mgr.postUserActivity(courseId, gradeHandle, "post");
    }
  }

  /**
   * Send a message deleted activity to the LMS activity queue message.
   *
   * @param gradeHandle
   * @param courseId
   * @param userId
   */
  private void fireDeleteActivity(final String gradeHandle, final Id courseId, final Id userId)
  {
    if (StringUtil.notEmpty(gradeHandle))
    {
      final InteractiveActivityManager mgr = InteractiveActivityManagerFactory.getInstance();
      mgr.deleteUserActivity(courseId, gradeHandle, "post", userId, null);
    }
  }


  /**
   * Return the thread grade handle, or NULL
   *
   * @param message
   * @return
   */
  private String getThreadGradeHandleForMessage(Message message)
    throws KeyNotFoundException, PersistenceException
  {
    DiscussionBoardGradeManagerEx dbGgradeManager = DiscussionBoardGradeManagerExFactory.getInstance();
    Message top = getTopTevelMessage(message);
    if (top == null)
    {
      return null;
    }
    return dbGgradeManager.getThreadGradeHandle(top.getId());
  }

  private Message getTopTevelMessage(Message message)
    throws KeyNotFoundException, PersistenceException
  {
    Message top = message;

    // Walks up one database load per level. Stops when a parent id is null or unset. A missing
    // ancestor throws KeyNotFoundException.
    while (top != null && top.getParentId() != null && top.getParentId().isSet())
    {
      top = loadById(top.getParentId());
    }

    return top;
  }

  /**
   * @see blackboard.data.discussionboard.datamanager.MessageManagerEx#loadMessageGroupByUserIdWhereColumnEquals
   * @return a list of tuples of ReplyCountPerUser and User
   */
  @Override
  public List<ReplyCountPerUser<User>> loadMessageGroupByUserIdWhereColumnEquals(MessageGroupCriteria messageType, Id groupByValue,
      String queryParam, ISODate dateBefore, List<Id> userIds, boolean includeUnavailableParticipant, Id courseId)
      throws KeyNotFoundException, PersistenceException
  {
    String groupByColumn;
    // Any criteria other than Thread and Forum groups by parent id, the same as Message.
    if (messageType.equals(MessageGroupCriteria.Thread))
    {
      groupByColumn = MessageDbMap.MAP.getMapping("ThreadId").getColumns()[0];
    }
    else if (messageType.equals(MessageGroupCriteria.Message))
    {
      groupByColumn = MessageDbMap.MAP.getMapping("ParentId").getColumns()[0];
    }
    else if (messageType.equals(MessageGroupCriteria.Forum))
    {
      groupByColumn = MessageDbMap.MAP.getMapping("ForumId").getColumns()[0];
    }
    else
    {
      groupByColumn = MessageDbMap.MAP.getMapping("ParentId").getColumns()[0];
    }

    List<MessageGroupByUserIdWhereColumnEquals> rawDataList = MessageDbLoader.Default.getInstance()
        .loadMessageGroupByUserIdWhereColumnEquals(groupByColumn, groupByValue, queryParam, dateBefore, userIds, courseId);

    List<ReplyCountPerUser<User>> countUnits = new ArrayList<ReplyCountPerUser<User>>();
    for (MessageGroupByUserIdWhereColumnEquals tmp : rawDataList)
    {
      Id userId = tmp.getUserPk1();

      // One user load per grouped row. An unknown user id throws KeyNotFoundException.
      User user = UserDbLoader.Default.getInstance().loadById(userId);
      ReplyCountPerUser<User> countUnit = new ReplyCountPerUser<User>();
      // Null counts from the query become 0 so every unit carries numeric values.
      countUnit.setCount(tmp.getCount() == null ? 0l : tmp.getCount().longValue());
      countUnit.setData(user);
      countUnit.setInitialPostCount(tmp.getInitialPostCount() == null ? 0l : tmp.getInitialPostCount().longValue());
      countUnit.setTopLevelReplyCount(tmp.getTopLevelReplyCount() == null ? 0l : tmp.getTopLevelReplyCount().longValue());
      countUnit.setSecondLevelReplyCount(tmp.getSecondLevelReplyCount() == null ? 0l
          : tmp.getSecondLevelReplyCount().longValue());

      countUnits.add(countUnit);
    }
    // Group padding applies only to forum grouping, where groupByValue is treated as a forum id.
    if (messageType.equals(MessageGroupCriteria.Forum))
    {
      includeAllUsersIfInGroup(groupByValue, countUnits, queryParam, includeUnavailableParticipant, courseId);
    }
    return countUnits;
  }

  /**
   * If the forum is scoped to a group, include all users in that group in the response data. Those who have no discussion
   * activity will be include and have 0 count information.
   *
   * @param forumId
   * @param countUnits
   * @throws PersistenceException
   */
  private void includeAllUsersIfInGroup(final Id forumId, final List<ReplyCountPerUser<User>> countUnits,
      final String queryParam, final boolean includeUnavailableParticipant, final Id courseId) throws PersistenceException
  {
    final ConferenceManager conferenceManager = ConferenceManagerFactory.getInstance();
    final Conference conference = conferenceManager.loadByForumId(forumId);
    if (null != conference && null != conference.getGroupId())
    {
      List<CourseMembership> courseMembershipsInGroup = conferenceManager.loadUsersByGroupIdAndUserFilter(conference.getGroupId(),
          queryParam);
      // Only student memberships are kept, and unavailable ones only when asked for, so
      // instructors and other roles never count as group members here.
      courseMembershipsInGroup = courseMembershipsInGroup.stream()
          .filter(cm -> (cm.getIsAvailable() || includeUnavailableParticipant)
              && cm.getRole().equals(CourseMembership.Role.STUDENT))
          .collect(Collectors.toList());
      Set<User> usersInGroup = courseMembershipsInGroup.stream()
          .map(cm -> cm.getUser()).collect(Collectors.toCollection(LinkedHashSet::new));
      Set<User> usersAsParticipants = countUnits.stream().map(cu -> cu.getData()).collect(Collectors.toCollection(LinkedHashSet::new));

      // Sets.difference returns live views, so both sets must be computed from the unchanged
      // inputs. Both rely on User equality.
      Set<User> excludedParticipants = Sets.difference(usersAsParticipants, usersInGroup);
      Set<User> nonParticipants = Sets.difference(usersInGroup, usersAsParticipants);

      Optional<ReplyCountPerUser<User>> instructorReplyCountOptional = getInstuctorReplyCount(countUnits, courseId);

      Iterator<ReplyCountPerUser<User>> iter = countUnits.iterator();
      while (iter.hasNext())
      {
        User replyCountUser = iter.next().getData();
        // Participants outside the group are removed, except the reply count of the first
        // available instructor, which is always kept.
        if (excludedParticipants.contains(replyCountUser) && !instructorReplyCountOptional
            .filter(instructorReplyCount -> instructorReplyCount.getData().equals(replyCountUser)).isPresent())
        {
          iter.remove();
        }
      }

      // Group students with no activity are added with every count at 0.
      for (User user : nonParticipants)
      {
        ReplyCountPerUser<User> countUnit = new ReplyCountPerUser<User>();
        countUnit.setData(user);
        countUnit.setCount(0l);
        countUnit.setInitialPostCount(0l);
        countUnit.setSecondLevelReplyCount(0l);
        countUnit.setTopLevelReplyCount(0l);
        countUnits.add(countUnit);
      }
    }
  }

  private Optional<ReplyCountPerUser<User>> getInstuctorReplyCount(List<ReplyCountPerUser<User>> countUnits, Id courseId)
      throws KeyNotFoundException, PersistenceException
  {
    // Takes the first available instructor in loader order. Other instructors' counts are not
    // protected from removal.
    List<CourseMembership> cmList = CourseMembershipDbLoader.Default.getInstance().loadByCourseId(courseId);
    // No available instructor means no instructor reply count
    return cmList.stream()
        .filter(cm -> cm.getIsAvailable() && cm.getRole().equals(CourseMembership.Role.INSTRUCTOR)).findFirst()
        .flatMap(instructCM -> countUnits.stream()
            .filter(cu -> cu.getData().getId().equals(instructCM.getUserId())).findFirst());
  }


  /**
   * @see blackboard.data.discussionboard.datamanager.MessageManagerEx#loadImmediateChildrenByMessageId(Id)
   *
   * @return A list of messages that are immediate children of the message with the parentId.
   */
  @Override
  public List<Message> loadImmediateChildrenByMessageId(Id parentId) throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadImmediateChildrenByMessageId(parentId);
  }


  @Override
  public void saveMessageAndAttachment(Message message) throws PersistenceException, KeyNotFoundException, ValidationException
  {
    saveMessageAndAttachment(message, false, false, null);
  }


  @Override
  public void saveMessageAndAttachment(Message message, boolean fireUserActivity, boolean suppressEvent, Id courseId)
      throws PersistenceException, KeyNotFoundException, ValidationException
  {
    // New messages and former drafts count as newly posted
    boolean isNewlyPosted = !Id.isValidPkId(message.getId()) || wasDraft(message);

    // The event is suppressed here and fired after the attachment is saved, so listeners see the
    // message with its attachment.
    save(message, true);

    if (message.getAttachment() != null)
    {
      // The parent id of the attachment is set from the id that save has just assigned.
      message.getAttachment().setParentMsgId(message.getId());
      saveAttachment(message.getAttachment());
    }

    if (!suppressEvent)
    {
      fireMessageEvent(message, isNewlyPosted);
    }

    if (fireUserActivity)
    {
      String gradeHandle = getThreadGradeHandleForMessage(message);
      firePostActivity(gradeHandle, courseId);
    }
  }
  
  @Override
  public void fireMessageEvent(Message message, boolean isNewlyPosted)
  {
    // Draft is checked first, so a draft is never reported as created, even when it is new.
    boolean isDraft = message.getLifecycle().equals(Message.MessageLifecycle.DRAFT);
    Context context = ContextManagerFactory.getInstance().getContext();
    Id courseId = context.getCourseId();
    Id userId = context.getUserId();
    Id groupId = context.getGroupId();

    if (message.isTopLevelMessage())
    {
      if (isDraft)
      {
        MessageEventManager.Factory.getInstance().processMessageDraftSaved(userId, courseId, groupId, message, null);
      }
      else if (isNewlyPosted)
      {
        MessageEventManager.Factory.getInstance().processMessageCreated(userId, courseId, groupId, message, null);
      }
      else if (message.getLifecycle() == Message.MessageLifecycle.DELETED)
      {
        MessageEventManager.Factory.getInstance().processMessageDeleted(userId, courseId, groupId, message, null);
      }
      else
      {
        // Any other change is reported as an update
        MessageEventManager.Factory.getInstance().processMessageUpdated(userId, courseId, groupId, message, null);
      }
    }
    else
    {
      if (isDraft)
      {
        MessageEventManager.Factory.getInstance().processReplyDraftSaved(userId, courseId, groupId, message, null);
      }
      else if (isNewlyPosted)
      {
        MessageEventManager.Factory.getInstance().processReplyPosted(userId, courseId, groupId, message, null);
      }
      else if(message.getLifecycle() == Message.MessageLifecycle.DELETED)
      {
        MessageEventManager.Factory.getInstance().processReplyDeleted(userId, courseId, groupId, message, null);
      }
      else
      {
        // Any other change is reported as an update
        MessageEventManager.Factory.getInstance().processReplyUpdated(userId, courseId, groupId, message, null);
      }
    }    
  }

  private boolean wasDraft(Message message)
  {
    boolean wasDraft = false;
    Message.MessageLifecycle starting = message.getStartingLifecycle();
    if (starting != null)
    {
      wasDraft = starting.equals(Message.MessageLifecycle.DRAFT);
    }
    return wasDraft;
  }


  @Override
  public Map<Id, Id> loadAllChildrenIdsWithUserIdsByMessageId(Id parentId) throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadAllChildrenIdsWithUserIdsByMessageId(parentId);
  }


  @Override
  public long loadCountByMessageId(Id messageId) throws PersistenceException
  {
    return MessageDbLoader.Default.getInstance().loadCountByMessageId(messageId);
  }


  @Override
  public List<Message> loadChildrenByForumIdMessageIdAndUserId(Id forumId, Id msgId, Id userId) throws KeyNotFoundException,
      PersistenceException
  {
    return MessageDbLoader.Default.getInstance().loadChildrenByForumIdMessageIdAndUserId(forumId, msgId, userId);
  }


  @Override
  public List<Message> loadImmediateChildrenWithStatusAndCounts(Id messageId, Id forumId, Id userId) throws PersistenceException
  {
    return MessageDbLoader.Default.getInstance().loadImmediateChildrenWithStatusAndCounts(messageId, forumId, userId);
  }

  @Override
  public MessageCounts loadMessageCountsByForumId(Id forumId, Id userId) throws PersistenceException
  {
    return MessageDbLoader.Default.getInstance().loadMessageCountsByForumId(forumId, userId);
  }
  
  @Override
  public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumIdAndGroup(Id forumId, Id groupId)
      throws PersistenceException
  {
    return MessageDbLoader.Default.getInstance().loadFirstAndOtherLevelReplyMessageCountsByForumIdAndGroup(forumId, groupId);
  }
  
  @Override
  public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumId(Id forumId, Id userId)
      throws PersistenceException
  {
    return MessageDbLoader.Default.getInstance().loadFirstAndOtherLevelReplyMessageCountsByForumId(forumId, userId);
  }

  @Override
  public boolean truncateThread(Id messageId) throws PersistenceException, ValidationException
  {
    List<Id> messageIdList = MessageDbLoader.Default.getInstance().loadSubThreeLevelMessageIdsFromMessageId(messageId);
    for (final Id msgId : messageIdList)
    {
      removeMessageById(msgId);
    }
    // True when at least one message was removed. Each removal cascades to that message's
    // children.
    return messageIdList.isEmpty() ? false : true;
  }

  @Override
  public void deleteFilesAttachedToPosts(Id crsId, List<Id> msgIds)
  {
    for (final Id msgId: msgIds)
    {
      //SINGLE POST ATTACHED FILE DELETION
      deleteSinglePostAttachedFiles(crsId, msgId);
    }
  }

  @Override
  public void removeMessage(final Message message, final boolean fireUserActivity, final boolean deleteGradableItem, Id courseId)
      throws PersistenceException, ValidationException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();

    // The handle, author and replies are read before the delete, because the rows are gone
    // afterwards.
    String gradeHandle = getThreadGradeHandleForMessage(message);
    Id userId = message.getUserId();
    List<Message> replies = loadImmediateChildrenByMessageId(message.getId());

    removeMessageById(message.getId(), deleteGradableItem);

    MessageEventManager messageEventManager = MessageEventManager.Factory.getInstance();
    messageEventManager.processMessageDeleted(ctx.getUserId(), courseId, ctx.getGroupId(), message, null);
    for (Message reply : replies)
    {
      // Events and delete activities go only to immediate replies. Deeper descendants are removed
      // without events.
      messageEventManager.processMessageDeleted(ctx.getUserId(), courseId, ctx.getGroupId(), reply, null);
    }

    if (fireUserActivity)
    {
      fireDeleteActivity(gradeHandle, courseId, userId);
      for (Message reply : replies)
      {
        // Replies are charged against the grade handle of the removed message's thread.
        fireDeleteActivity(gradeHandle, courseId, reply.getUserId());
      }
    }
  }

  @Override
  public void removeMessageById(Id id, boolean deleteGradableItem) throws PersistenceException
  {
    try
    {
      // User activity is updated before any rows are deleted, while the message still exists.
      DiscussionScoreProviderTool.updateUserActivityForSingleMessageRemoval(id);

      // Ids of all descendants plus the message itself are gathered before the delete, so their
      // attachment folders can still be found afterwards.
      List<Id> childMessageIds = new ArrayList<Id>(loadAllChildrenIdsWithUserIdsByMessageId(id).keySet());
      childMessageIds.add(id);

      Id courseId = getCourseId(id);
      if (courseId == null)
      {
        // Messages with no course fall back to the system course for the delete and file cleanup.
        courseId = CourseDbLoader.Default.getInstance().loadSystemCourse().getId();
      }
      if (deleteGradableItem)
      {
        // do not delete gradable item if this is a reply
        Message message = loadById(id);
        // A gradable item is deleted only for a top-level thread, never for a reply.
        if (Id.isValid(message.getParentId()))
        {
          deleteGradableItem = false;
        }
      }
      if (deleteGradableItem)
      {
        DiscussionBoardGradeManagerExFactory.getInstance().deleteGradableItemByThreadId(id);
      }

      MessageDbPersister.Default.getInstance().deleteById(id, courseId);

      deleteFilesAttachedToPosts(courseId, childMessageIds);
    }
    catch (KeyNotFoundException e)
    {
      // ignore
    }
  }

  @Override
  public void removeMessageById(Id id) throws PersistenceException
  {
    removeMessageById(id, false);
  }

  /**
   * Remove the attached file folder of a single post and its contents,
   * together with its reference in the content system
   *
   * @param crsId course id
   * @param msgId message id
   */
  private void deleteSinglePostAttachedFiles(Id crsId, Id msgId)
  {
    try
    {
      //delete files attached to posts on the disc
      final FileSystemService fss = FileSystemServiceFactory.getInstance();
      final DiscussionBoardFileManager dMgr = (DiscussionBoardFileManager)fss.getFileManager(Message.DATA_TYPE);
      final File dbDir = dMgr.getRootDirectory(crsId, msgId);

      // The folder on disk is deleted before the content system reference, so a failure after this
      // point leaves a reference with no files.
      FileUtil.delete(dbDir);

      //delete reference to the files attached to posts in the content system
      //get course
      final Course crs = CourseDbLoader.Default.getInstance().loadById(crsId);
      try
      {
        String location = "db/" + msgId.getExternalString();
        ContentSystemServiceExFactory.getInstance()
                                     .getPrivateDocumentManager()
                                     .removeResource(crs, location);

      }
      catch (final KeyNotFoundException e)
      {
        //do nothing
      }
    }
    catch (final FileSystemException e)
    {
      throw new DiscussionboardException("error in singlePostRemove", e);
    }
    catch (final PersistenceException e)
    {
      throw new DiscussionboardException("error in removing post's attached file's reference in the content system", e);
    }
  }

  /**
   * Returns all the posts count of a discussion board
   *
   * @param forumId
   * @param excludeThreads
   * @return
   */
  @Override
  public int loadCountByForumId(Id forumId, boolean excludeThreads) throws PersistenceException
  {
    return MessageDbLoader.Default.getInstance().loadCountByForumId(forumId, excludeThreads);
  }

  private static final MessageTagDAO _msgTagDAO = new MessageTagDAO();
  /**
   * Per-thread cache of top threads keyed by the message id's external string. Entries are never
   * removed here, so a cached value lives as long as the thread and can lag behind later saves
   * made on other threads.
   */
  private static final ThreadLocal<Map<String, Message>> _topThreadMap = new ThreadLocal<Map<String, Message>>()
  {
    @Override
    protected Map<String, Message> initialValue()
    {
      return new HashMap<String, Message>();
    }
  };
}
