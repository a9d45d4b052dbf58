package blackboard.data.discussionboard.datamanager;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.data.discussionboard.MessageCounts;
import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.util.lang.Prerelease;

import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

@Prerelease
public interface MessageManagerEx {
	
	public List<Message> loadThreads(Id forumId) throws PersistenceException, KeyNotFoundException;
	
    /**
     * Loads the threads of a forum with the status of the messages for the given user.
     */
    public List<Message> loadThreadsWithStatusByForumIdAndUserId(Id forumId, Id userId, boolean isRead, boolean isUnRead) throws PersistenceException, KeyNotFoundException;

    /**
     * Loads the children of a message and the MessageStatus of every message for the given user.
     */
    public List<Message> loadMessageWithStatusByParentMessageAndUserIds(Id messageId, Id userId) throws PersistenceException, KeyNotFoundException;

    /**
     * Adds an Attachment to a Message.
     */
    public void saveAttachment(Message msg, MessageAttachment attachment) throws ValidationException, PersistenceException, KeyNotFoundException;

    /**
     * Basic search using numerous search parameters. 
     */
    public List<Message> collectMessagesBySearch(Id forumId, String queryText, Calendar startDate,
	    Calendar endDate, String authorName, Id userId, boolean isLargeThread) throws PersistenceException, KeyNotFoundException;
    
    /**
     * Adds an attachment. 
     */
    public void saveAttachment(MessageAttachment attachment) throws ValidationException, PersistenceException, KeyNotFoundException;

    /**
     * Saves a message with its lifecycle and thread lock.
     * 
     */
    public void saveLifeCycleAndThreadLock(Message message) throws ValidationException, PersistenceException, KeyNotFoundException;
    
    /**
     * Tells whether retMessage is a returned explanation; pair with getExplanationMessage and
     * getReturnMsgByExplanationMsg.
     */
    public boolean isReturnedExplanation(Message retMessage);
    
    public Message getExplanationMessage(Id retMessageId) throws PersistenceException;
    
    /**
     * <p>This creates a reply message in response to the explanation.</p>
     */
    public void createReturnMessage(Message expMsg, FormattedText subjectAndBodyOfExplanation, User author) throws PersistenceException,
            ValidationException;
    
    /**
     * Removes an attachment from a message.
     */
    public void removeAttachment(Id msgId, Id attachmentId) throws PersistenceException, ValidationException;

    /**
     * Orders the messages into a TreeMap, which sorts them by its String keys.
     */
    public TreeMap<String, Message> reorderTree(List<Message> items);
    
    public List<Message> loadAllMessagesByForumIdAndUserId(Id forumId, Id userId) throws PersistenceException, KeyNotFoundException;
    
    /**
     * Gets all messages associated with a userId
     */
    public List<Message> collectMessagesByUserIdAndForumId(Id authorId, Id forumId, Id courseId, boolean isLargeThread) throws PersistenceException,
    KeyNotFoundException;
    
    /**
     * Gets all messages associated with a userId
     */
    public List<Message> collectMessagesByUserIdAndThreadId(Id authorId, Id threadId, Id courseId, boolean isLargeThread) throws PersistenceException,
    KeyNotFoundException;
 
	/**
	 * Records that the user viewed the message.
	 */
	public void recordMessageView(Message msg, Id userId);

	/**
	 * Increments the hit count of the message.
	 */
	public Message recordMessageHitCount(Message msg) throws Exception;
	
    /**
     * Loads the message counts of a thread for the given user.
     */
    public MessageCounts loadMessageCountsByThreadId(Id threadId, Id userId) throws Exception;
    
    /**
     * Adds a tag to a message.
     */
    public void addTagToMessage(Id messageId, String tagName) throws PersistenceException, ValidationException;
    
    
    /**
     * Adds a tag to the messages.
     */
    public void addTagToMessages(List<Id> messageIds, String tagName) throws PersistenceException, ValidationException;
    
    /**
     * Removes a tag from a message.
     */
    public void removeTagFromMessage(Id messageId, String tagName) throws PersistenceException, ValidationException;
    
    /*
     * Retrieves the messages containing the tag specified
     */   
    public List<Message> collectMessagesByForumIdAndTag(Id forumId, Id tagId, Id userId, boolean isLargeThread) throws Exception;

    /*
     * Finds the return message belonging to the explanation message.
     */
    public Message getReturnMsgByExplanationMsg( Message explanationMessage ) throws PersistenceException;
    
    /**
     * Find Ids of the previous and next threads in the forum surrounding the given 
     * thread/message ids.
     */
    public Id[] findPreviousAndNextThreadIdsInForum(Id forumId, Id threadId, Id msgId) throws PersistenceException;
    
    /**
     * Given a forum, this returns the CourseID that the forum is associated to. 
     */
    public Id getCourseId(Id forumId) throws PersistenceException;
    
    /**
     * Returns true if the forumId has deAnonymizableThreads. 
     */
    public boolean hasDeAnonymizableThreads(Id forumId) throws PersistenceException;
    
    /**
     * Only meaningful for forums where hasDeAnonymizableThreads returns true.
     */
    public void changeAuthorOfDeAnonymizableThreads(Id forumId, CourseMembership courseMem) throws PersistenceException;
    
    public void clearDeAnonymizableThreadsFlag(Id forumId) throws PersistenceException;
    
    /**
     * Runs as one transaction, so the message and its attachment are saved together or not at all,
     * but only when the instance comes from MessageManagerExFactory.
     */
    @Transaction
    public void saveMessageAndAttachment(Message msg) throws PersistenceException, KeyNotFoundException, ValidationException; 
    
    /**
     * Same single-transaction save; isNew, isReply and courseId give the context of the save.
     */
    @Transaction
    public void saveMessageAndAttachment(Message msg, boolean isNew, boolean isReply, Id courseId)
	    throws PersistenceException, KeyNotFoundException, ValidationException;
    
    /**
     * Deletes the files attached to the messages in the given list.
     */
    public void deleteFilesAttachedToPosts(final Id containerId, List<Id> messageList);
    
    /**
     * loads all immediate children with MessageStatus (for the given userId) and counts 
     */
    public List<Message> loadImmediateChildrenWithStatusAndCounts(Id forumId, Id msgId, Id userId)
	    throws PersistenceException;

}
