package blackboard.platform.coursemessage;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.message.Conversation;
import blackboard.data.message.Message;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

/**
 * This interface provides a set of APIs to support course conversations.
 *
 */
public interface CourseConversationManager
{
    /**
     * Returns a Map of the conversations in a course, keyed by their ids.
     *
     * @param course
     * @param user
     * @return Map<String, Conversation>
     * @throws MessageLoadingException
     * @throws ValidationException
     */
    public Map<String, Conversation> getConversations(Course course, User user)
        throws MessageLoadingException,
        ValidationException;

    /**
     * Returns the messages in a specific conversation which the user can view.
     *
     * @param course
     * @param user
     * @param conversationId UUID as a string
     * @param onlyUnreadMessages
     * @return List<Message>
     * @throws MessageLoadingException
     * @throws ValidationException
     * @throws KeyNotFoundException
     */
    public List<Message> getMessages(Course course, User user, String conversationId, Boolean onlyUnreadMessages)
        throws MessageLoadingException,
        ValidationException,
        KeyNotFoundException;

    /**
     * Returns a list of all conversations of the user in course
     *
     * @param course
     * @param user
     * @return List<Conversation>
     * @throws MessageLoadingException
     * @throws ValidationException
     */
    public List<Conversation> getConversationList(Course course, User user)
        throws MessageLoadingException,
        ValidationException;

    /**
     * Given a conversation id, get the corresponding object.
     *
     * @param course
     * @param user
     * @param conversationId
     * @return the conversation
     * @throws KeyNotFoundException
     * @throws MessageLoadingException
     * @throws ValidationException
     */
    public Conversation getConversation(Course course, User user, String conversationId)
        throws KeyNotFoundException,
        MessageLoadingException,
        ValidationException;

    /**
     * Builds a new Conversation around the given Message and returns it.
     *
     * @param message A message that will be added to the new Conversation
     * @param notifyParticipants Should we notify the participants of the conversation of the attached message
     * @param enableBBNotify
     * @return The new conversation object which wraps the Message parameter
     * @throws MessageLoadingException
     * @throws MessagePersistingException
     * @throws ValidationException
     * @throws PersistenceException
     */
    public Conversation createConversation(Message message, boolean notifyParticipants, boolean enableBBNotify)
        throws MessageLoadingException,
        MessagePersistingException,
        ValidationException,
		PersistenceException;
    
    /**
	 * Builds a new Conversation around the given Message and returns it.
	 * 
	 * @param message
	 *            A message that will be added to the new Conversation
	 * @param notifyParticipants
	 *            Should we notify the participants of the conversation of the
	 *            attached message
	 * @param markAsRead
	 * @param sendEmail
	 *            Should we also send an e-mail copy of the message
	 * @return The new conversation object which wraps the Message parameter
	 * @throws MessageLoadingException
	 * @throws MessagePersistingException
	 * @throws ValidationException
	 * @throws PersistenceException
	 */
    public Conversation createConversation(Message message, boolean notifyParticipants, boolean markAsRead, boolean sendEmail)
            throws MessageLoadingException,
            MessagePersistingException,
            ValidationException,
            PersistenceException;


    /**
     * Add the given participants to the conversation.
     *
     * @param course
     * @param creator
     * @param conversationId
     * @param participants
     * @param notify
     * @return the conversation
     * @throws KeyNotFoundException
     * @throws PersistenceException
     * @throws ValidationException
     * @throws MessageLoadingException
     * @throws MessagePersistingException
     */
    public Conversation addConversationParticipants(Course course, User creator, String conversationId, List<User> participants, boolean notify)
        throws KeyNotFoundException,
        PersistenceException,
        ValidationException,
        MessageLoadingException,
        MessagePersistingException;

    /**
     * Returns a specific message of a conversation in the course.
     *
     * @param course
     * @param user
     * @param conversationId
     * @param messageId as a string
     * @return the message
     * @throws KeyNotFoundException
     * @throws MessageLoadingException
     * @throws ValidationException
     */
    public Message getMessage(Course course, User user, String conversationId, String messageId)
        throws KeyNotFoundException,
        MessageLoadingException,
        ValidationException;

    /**
     * Updates the unread flag of a specific message for the user.
     *
     * @param course
     * @param user
     * @param conversationId
     * @param messageId
     * @throws KeyNotFoundException
     * @throws MessageLoadingException
     * @throws MessagePersistingException
     * @throws ValidationException
     */
    public void updateMessageUnreadFlag(Course course, User user, String conversationId, String messageId)
        throws KeyNotFoundException,
        MessageLoadingException,
        MessagePersistingException,
        ValidationException;

    /**
     * Given a conversation and a specific user, delete the entire conversation.
     *
     * @param course
     * @param user
     * @param conversationId
     * @throws KeyNotFoundException
     * @throws MessageLoadingException
     * @throws ValidationException
     */
    public void deleteConversation(Course course, User user, String conversationId)
        throws KeyNotFoundException,
        MessageLoadingException,
        ValidationException;

    /**
     * Adds a reply message to a conversation.
     *
     * @param message posted
     * @throws MessagePersistingException
     * @throws MessageLoadingException
     * @throws ValidationException
     */
    public void createReply(Message message)
        throws MessagePersistingException,
        MessageLoadingException,
        ValidationException;
    
    /**
	 * Send the e-mail copy of a message out to the participants.
	 * 
	 * @param message
	 * @throws ValidationException
	 * @throws UnsupportedEncodingException
	 * @throws MessagingException
	 * @throws MessageLoadingException
	 */
	public void emailMessageToParticipants(Message message) throws ValidationException,
			UnsupportedEncodingException, MessagingException,
			MessageLoadingException;
    
}
