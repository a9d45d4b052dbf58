package blackboard.platform.coursemessage.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.message.Conversation;
import blackboard.data.message.Message;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.message.MessagingUtil;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.coursemessage.CourseConversationManager;
import blackboard.platform.coursemessage.CourseMessageEmailManager;
import blackboard.platform.coursemessage.CourseMessageEmailManagerFactory;
import blackboard.platform.email.EmailEntitlement;
import blackboard.platform.security.SecurityUtil;

import com.google.common.base.Optional;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

/**
 * Thin facade over MessagingUtil and Conversation. It holds no state, so one instance can serve
 * concurrent callers.
 */
public class CourseConversationManagerImpl implements CourseConversationManager
{
	/**
	 * Compare 2 Conversation objects. A conversation with unread messages will take precedence over an existing 
	 * conversation that has been read. If both have unread or read messages then the sorting will be based on
	 * descending order of the date update field, i.e. the most recent conversation will appear at the top of the list.
	 *
	 */
	private static class ConversationComparator implements Comparator<Conversation>
	{

		/**
		 * Compares the date updated for two conversation objects.
		 * @param conversation1 - the object to be compared.
		 * @param conversation2 - the object to be compared.
		 * @return a negative integer, zero, or a positive integer as this object is less than, equal to, 
		 * or greater than the specified object.
		 */
		public int compare(final Conversation conversation1, final Conversation conversation2)
		{
			try
			{
				// Unread conversations sort before read ones. For example, a read conversation
				// updated today still sorts after an unread one updated last week.
				if (conversation2.getUnreadCount() > 0)
				{
					// When both are unread, dates are compared in reverse, so the newer one comes
					// first. If only conversation2 is unread, 1 pushes conversation1 after it.
					return (conversation1.getUnreadCount() > 0) ? 
							conversation2.getDateUpdated().compareTo(conversation1.getDateUpdated()) : 1;
				}

				// A -1 here is the mirror of the 1 above, which keeps the ordering antisymmetric.
				// When neither is unread, the ordering falls back to newest first.
				return (conversation1.getUnreadCount() > 0) ?   -1 : 
					conversation2.getDateUpdated().compareTo(conversation1.getDateUpdated());
			}
			/*
			 * If the unread counts can't be loaded, the conversations are treated as equal.
			 */
			catch(MessageLoadingException e)
			{
				// Returning 0 on a load failure can make the ordering inconsistent across pairs.
				// Collections.sort may then throw IllegalArgumentException for violating the
				// comparator contract.
				return 0;				
			}
		
		}
	}
	
	/**
	 * This comparator is used by the getMessages method in CourseConversationManagerImpl to sort messages by 
	 * descending order of creation date, then by message type.
	 *
	 */
	private static class MessageComparator implements Comparator<Message>
	{
		/**
		 * Compares two message objects.
		 * @param message1
		 * @param message2
		 * @return a negative integer, zero, or a positive integer as this object is less than, equal to, 
		 * or greater than the specified object.
		 */
		public int compare(final Message message1, final Message message2)
		{
			// The arguments are reversed so that the newest message comes first. A null creation
			// date on either message throws NullPointerException.
			int result = message2.getDateCreated().compareTo(message1.getDateCreated());
			
			if (result == 0)
			{
				// Type breaks ties in ascending natural order. This is the reverse of the date
				// direction.
				result = message1.getType().compareTo(message2.getType());
			}

			return result;
		}	
	}
	
	
	/**
	 * Given a course and a participant in that course, retrieve a list of conversations associated with that participant to the specified course.
	 * Any empty Map object will be returned if no conversations are associated with the participant within the course.
	 * @param course the course the participant belongs to.
	 * @param participant the user whose conversations are being retrieved.
	 * @return Map containing a list of conversation objects for  a given course and participant. Conversations are keyed by the conversation id.
	 * @throws MessageLoadingException if there are any problems while trying to retrieve the list.
	 * @throws ValidationException if the course or participant are null.
	 */
	public Map<String, Conversation> getConversations(Course course, User participant) 
			throws MessageLoadingException, ValidationException
	{
		// Returns the loader's map directly, without copying, so callers see whatever the loader
		// returns.
		return MessagingUtil.loadConversations(course, participant);
	}
	
	/**
	 * Returns the list of messages within a specified conversation, within the specified course for a participant. 
	 * Method can also filter the messages by their read flag if specified.
	 * @param course The course the conversation and participant belongs.
	 * @param participant The user to retrieve messages
	 * @param conversationId this is the id of the conversation where the message(s) are retrieved from.
	 * @param isReadSearchCriteria if set, only messages whose read flag equals this value are returned; 
	 * all messages are returned if null.
	 * @return  The list of messages associated with the participant in the specified conversation and course.
	 * @throws MessageLoadingException If there are problems retrieving the messages from the messaging system.
	 * @throws ValidationException If any of the arguments are null or empty.
	 * @throws KeyNotFoundException if the specified conversation can't be found for the specified participant and course.
	 */
	public List<Message> getMessages(final Course course, final User participant, 
			final String conversationId, final Boolean isReadSearchCriteria)
					throws MessageLoadingException, ValidationException, KeyNotFoundException 
	{
		// Throws KeyNotFoundException before any filtering when the conversation is absent.
		Conversation conversation = getConversation(course, participant, conversationId);		
		Map<String, Message> messageMap = conversation.getMessages();
		List<Message> messages = new ArrayList<Message>();
		
		for(Message message : messageMap.values())
		{			
			// A null criterion means no filter. Boolean.equals also returns false when
			// getHasBeenRead() returns null, so such messages are excluded whenever a criterion is
			// given.
			if (null == isReadSearchCriteria || 
					isReadSearchCriteria.equals(message.getHasBeenRead())) 
			{
				messages.add(message);
			}
		}
		
		// The map's iteration order is not relied on. Output order comes only from
		// MessageComparator.
		Collections.sort(messages, new MessageComparator());
		
		return messages;
	}
		
	
	/**
	 * Given a course and a participant in that course, retrieve a list of conversations associated with that participant for a specified course.
	 * Any empty List object will be returned if no conversations are associated with the participant within the course.
	 * @param course the course the participant belongs to.
	 * @param participant the user whose conversations are being retrieved.
	 * @return List containing a list of conversation objects for a specified course and participant.
	 * @throws MessageLoadingException if there are any problems while trying to retrieve the list.
	 * @throws ValidationException if the course or participant are null.
	 */
	public List<Conversation> getConversationList(Course course, User participant) 
		throws MessageLoadingException, ValidationException
	{
		Map<String, Conversation> conversationMap = getConversations(course, participant);
		List<Conversation> conversationList = new ArrayList<Conversation>();

		for(Conversation conversation : conversationMap.values())
		{
			// The values are copied into a new list so that the sort below does not touch the map
			// returned by getConversations.
			conversationList.add(conversation);
		}
		
		// This ordering puts unread conversations first, then orders by most recent update.
		Collections.sort(conversationList, new ConversationComparator());
		
		return conversationList;
	}

	/**
	 * Given a participant, course and conversation id - retrieve the specified message associated with the participant within a course
	 * @param course the course the participant belongs to.
	 * @param participant the user whose messages are being retrieved.
	 * @param conversationId The conversation id the {@literal message} belongs to.
	 * @param messageId The id of the message being retrieved.
	 * @return The specified message.
	 * @throws MessageLoadingException If there are problems retrieving the messages from the messaging system.
	 * @throws KeyNotFoundException Thrown if the specified message can't be found. 
	 * @throws ValidationException If the conversation doesn't exist.
	 */
	public Message getMessage(final Course course, User participant,
			final String conversationId, final String messageId) 
		throws KeyNotFoundException, MessageLoadingException, ValidationException 
	{
		//Build the conversation object.
		Conversation conversation = buildConversation(course, participant, conversationId);
		// The conversation is built without the existence check that getConversation performs. A
		// missing conversation or message shows up only through what getMessage throws.
		return conversation.getMessage(messageId);
	}
	
	/**
	 * Given a participant and course - this method will return for a specified participant, the specified conversation.
	 * @param course The course the participant belongs to.
	 * @param participant the user whose conversations are being retrieved.
	 * @param conversationId the id of the conversation being retrieved..
	 * @return Conversation object associated with the participant and course.
	 * @throws MessageLoadingException If there are problems retrieving the messages from the messaging system.
	 * @throws ValidationException If any of the arguments are invalid.
	 * @throws KeyNotFoundException If the conversation cannot be found.
	 */
	public Conversation getConversation(final Course course, final User participant,
			final String conversationId) throws MessageLoadingException, KeyNotFoundException, ValidationException
	{
		Optional<Conversation> conversation = 
				MessagingUtil.loadConversationById(course, participant, conversationId);
		
		if (!conversation.isPresent())
		{
			throw new KeyNotFoundException("Conversation with the specified id can't be found!");
		}
		
		return conversation.get();
	}
	
	/**
	 * Given a conversation and message id, this method will retrieve a message object associated with the conversation.
	 * @param messageId the id of the message being retrieved.
	 * @param conversation the conversation the message belongs to.
	 * @return The required Message object.
	 * @throws MessageLoadingException If there are problems retrieving the messages from the messaging system.
	 * @throws KeyNotFoundException If the message can't be found.
	 */
	public Message getMessageFromConversation(final String messageId, final Conversation conversation) 
		throws KeyNotFoundException, MessageLoadingException
	{
		// Only delegates. The conversation must already be loaded or built by the caller.
		return conversation.getMessage(messageId);
	}

	/**
	 * Given a conversation and message id - update the flag of this message to indicate that it has been read.
	 * @param course the course id to which the message belongs.
	 * @param participant the user whose messages are having their read flag changed.
	 * @param conversationId conversation id the message belongs too.
	 * @param messageId id of message that is being updated.
	 * @throws KeyNotFoundException If the message can't be found.
	 * @throws MessageLoadingException If there are problems retrieving the messages from the messaging system.
	 * @throws MessagePersistingException If there are problems persisting the messages to the messaging system.
	 * @throws ValidationException If any of the arguments are null or empty.
	 */
	public void updateMessageUnreadFlag(final Course course, final User participant,
									final String conversationId, final String messageId)
			throws KeyNotFoundException, MessageLoadingException, MessagePersistingException, ValidationException
	{		
		// Reuses getMessage, so the lookup and its exceptions are the same as a plain read.
		Message message = getMessage(course, participant, conversationId, messageId);
		// Marks the message read, which is the opposite of what the method name suggests. The
		// second argument is passed as true; its effect is defined by Message.
		message.setHasBeenRead(true, true);		
	}
	
	/**
	 * Creates a new conversation from a given initial message.
	 * @param initialMessage This is the initial message of the new conversation. NOTE: The system will validate the
	 * parts needed to build the conversation (ie: 'box' and 'courseMembership' are set up) but it WILL NOT VALIDATE 
	 * its contents. Any required values (ie subject, text, author etc) need to be validated by the client. 
	 * @param isBroadcast indicates whether the message is a broadcast or not.
	 * @param canBeRepliedTo Flag to indicate whether participants can reply to this message. 
	 * @return A conversation object.
	 * @throws MessageLoadingException If there are problems retrieving the messages from the messaging system.
	 * @throws MessagePersistingException If there are problems saving the messages to the messaging system.
	 * @throws ValidationException If any of the arguments are null or empty.
	 * @throws PersistenceException 
	 */
	public Conversation createConversation(final Message initialMessage, final boolean canBeRepliedTo,
			final boolean isBroadcast) 
		throws MessageLoadingException, MessagePersistingException, PersistenceException, ValidationException 
	{
		// Defaults deliverMessageToAuthor to false.
		return createConversation(initialMessage, canBeRepliedTo, isBroadcast, false);
	}

	/**
	 * Creates a new conversation from a given initial message.
	 * @param initialMessage This is the initial message of the new conversation. NOTE: The system will validate the
	 * parts needed to build the conversation (ie: 'box' and 'courseMembership' are set up) but it WILL NOT VALIDATE 
	 * its contents. Any required values (ie subject, text, author etc) need to be validated by the client. 
	 * @param isBroadcast indicates whether the message is a broadcast or not.
	 * @param canBeRepliedTo Flag to indicate whether participants can reply to this message. 
	 * @param deliverMessageToAuthor whether the sender's course membership is ignored when creating the conversation.
	 * @return A conversation object.
	 * @throws MessageLoadingException If there are problems retrieving the messages from the messaging system.
	 * @throws MessagePersistingException If there are problems saving the messages to the messaging system.
	 * @throws ValidationException If any of the arguments are null or empty.
	 * @throws PersistenceException 
	 */
	public Conversation createConversation(final Message initialMessage, final boolean canBeRepliedTo,
			final boolean isBroadcast, final boolean deliverMessageToAuthor)
		throws MessageLoadingException, MessagePersistingException, PersistenceException, ValidationException 
	{
		// Creation and validation are delegated entirely to Conversation.createConversation.
		// Message contents are not checked here.
		Conversation conversation = Conversation.createConversation(initialMessage, canBeRepliedTo, isBroadcast, deliverMessageToAuthor);
		return conversation;
	}
	
	/** 
	 * Given a message, this method will create a reply setting up the correct relationships to the original message.
	 * @param message This is an existing message from an existing conversation.
	 * @throws MessageLoadingException If there are problems retrieving the messages from the messaging system.
	 * @throws MessagePersistingException If there are problems saving the messages to the messaging system.
	 * @throws ValidationException If any of the arguments are null or empty.
	 */
	public void createReply(final Message message) 
		throws MessagePersistingException, MessageLoadingException, ValidationException
	{
		// Replies are not CC'd or added to the recipients list.
		Conversation conversation = buildConversation(message);
		// A null CC list is passed on purpose, so the reply adds no recipients. Broadcast status
		// comes from the existing conversation rather than from the caller.
		conversation.addReply(message, null, conversation.getIsBroadcast());
	}
	
	/**
	 * Build a conversation from the box and conversation id of a message.
	 * @param message the message to build a conversation from
	 * @return  conversation the message belongs to
	 * @throws ValidationException If the conversation doesn't exist.
	 */
	public Conversation buildConversation(Message message) throws ValidationException
	{
		// Built only from the message's box and conversation id. No load is done here to confirm
		// that the conversation exists.
		Conversation conversation = new Conversation(message.getBox(), message.getConversationId());
		return conversation;
	}
	
	/**
	 * Build a valid conversation given a course and participant.
	 * @param course The course conversation belongs to.
	 * @param participant User adding participants.
	 * @param conversationId the id of the conversation being built.
	 * @return  valid conversation for given course and user
	 * @throws ValidationException If the conversation doesn't exist.
	 */
	public Conversation buildConversation(Course course, User participant, String conversationId)
			throws ValidationException {
		// Constructs without loading, unlike getConversation, so no KeyNotFoundException comes
		// from this step.
		Conversation conversation = new Conversation(course, participant, conversationId);
		return conversation;
	}

	/**
	 * Sends the messages of a conversation to the recipients
	 * @param message -  messages referencing the conversation and recipients
	 * @throws ValidationException 
	 * @throws MessageLoadingException 
	 * @throws MessagingException 
	 * @throws UnsupportedEncodingException 
	 */
	public void emailMessageToParticipants(final Message message) 
			throws ValidationException, UnsupportedEncodingException, MessagingException, MessageLoadingException {
		
		//Check if the user has EXECUTE_EMAIL_ALL_USERS before sending emails
     	boolean isEntitled = SecurityUtil
				.userHasEntitlement(EmailEntitlement.EXECUTE_EMAIL_ALL_USERS.getEntitlementUid());

		// Without EXECUTE_EMAIL_ALL_USERS for the current user, no email is sent and no error is
		// raised.
		if(isEntitled) {
			//get the email manager;
			CourseMessageEmailManager messageEmailManager = CourseMessageEmailManagerFactory.getInstance();
			// Any failures here propagate, such as encoding, mail transport, or message loading
			// errors.
			messageEmailManager.publishEmail(message);
		}

	}

	/**
	 * Deletes a conversation for a specified course and participant
	 * @param course the course the participant belongs to.
	 * @param participant the user whose conversation is being deleted.
	 * @param conversationId the id of the conversationg being deleted.
	 * @throws MessageLoadingException if there are any problems while trying to retrieve the list.
	 * @throws ValidationException if the course or participant or conversationId are null.
	 * @throws KeyNotFoundException if the specified conversation cannot be found for the participant.
	 */
	public void deleteConversation(final Course course, final User participant, final String conversationId) 
				throws KeyNotFoundException, MessageLoadingException, ValidationException {
		// The existence check happens only inside delete(), since buildConversation does not load
		// the conversation.
		Conversation conversation = buildConversation(course, participant, conversationId);
		
		conversation.delete();
	}

	/** 
	 * Adds a list of participants to an existing conversation..
	 * @param course The course the conversation belongs to.
	 * @param user The user adding new particaipants.
	 * @param conversationId the id of the conversation being updated.
	 * @param newParticipants the list of users being added as participants in the conversation.
	 * @param isBroadcast indicates whether the conversation is broadcast to all course members.
	 * @return The updated conversation object with the new participants.
	 * @throws KeyNotFoundException If the conversation to be updated is not found for the participant and course. 
	 * This could also be due to the participant not being part of the conversation.
	 * @throws PersistenceException If any of the required data elements of the 'conversation' object are missing.
	 * @throws ValidationException If any of the arguments are null or empty.
	 * @throws MessageLoadingException If there are problems retrieving the messages from the messaging system.
	 * @throws MessagePersistingException If there are problems saving the messages to the messaging system.
	 */
	public Conversation addConversationParticipants(final Course course, final User user, final String conversationId,
			final List<User> newParticipants, final boolean isBroadcast) throws KeyNotFoundException, 
				PersistenceException, ValidationException, MessageLoadingException, MessagePersistingException {
		// Loads through getConversation, so an unknown id or a non-member user fails with
		// KeyNotFoundException before any participants are added.
		Conversation conversation = getConversation(course, user, conversationId);
		// Mutates the conversation, which is returned to the caller with the new participants.
		conversation.addParticipants(newParticipants, isBroadcast);
		return conversation;
	}	
}
