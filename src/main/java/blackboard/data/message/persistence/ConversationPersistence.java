/*
 * Sets out the storage contract for conversations, apart from how they are stored. Creating,
 * replying, adding participants and deleting work on a Conversation. Most reads take a
 * ConversationDataHolder and return one fact about that conversation. Load failures come back as
 * checked MessageLoadingException rather than as nulls defined by the contract.
 */
package blackboard.data.message.persistence;

import blackboard.data.ValidationException;
import blackboard.data.message.Conversation;
import blackboard.data.message.ConversationDataHolder;
import blackboard.data.message.Message;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConversationPersistence {

  /**
   * Load all conversations for the owner and course of a message box.
   * 
   * @param inBox the users inbox
   * 
   * @return conversations keyed by conversation id.
   * 
   * @throws MessageLoadingException
   * @throws ValidationException
   */
  Map<String, Conversation> loadAllConversationsForMessageBox(MessageBox inBox) throws MessageLoadingException, ValidationException;

  /**
   * Builds and stores a new conversation from its first message. The three boolean flags are
   * passed through for the implementing class to act on.
   */
  Conversation createConversation(Message msg, boolean sendSeperateMessages, boolean sendEmail, boolean usesTimeWindow) throws MessagePersistingException,
      MessageLoadingException, PersistenceException, ValidationException;

  /**
   * Delete a conversation.
   * 
   * @param conversation the conversation to delete
   * 
   * @throws KeyNotFoundException
   */
  void deleteConversation(Conversation conversation) throws KeyNotFoundException, MessageLoadingException;

  /**
   * Returned as a Set, so each user appears at most once however many times they were added.
   */
  Set<User> findParticipantsThatAddedToTheConversation(ConversationDataHolder conversationDataHolder) throws MessageLoadingException;

  /**
   * Load a single persisted message of a conversation.
   * 
   * @param conversationDataHolder the conversation data we are loading into
   * @param msgId the messages unique id
   * 
   * @return the loaded message.
   * 
   * @throws KeyNotFoundException
   */
  Message loadMessageByMessageId(ConversationDataHolder conversationDataHolder, String msgId) throws KeyNotFoundException, MessageLoadingException;

  /**
   * Returns every message of the conversation at once, keyed by a string.
   */
  Map<String,Message> loadMessagesByConversation(ConversationDataHolder conversationDataHolder) throws MessageLoadingException;

  Date getDateCreated(ConversationDataHolder conversationDataHolder) throws MessageLoadingException;

  Date getDateUpdated(ConversationDataHolder conversationDataHolder) throws MessageLoadingException;

  boolean isBroadcast(ConversationDataHolder conversationDataHolder) throws MessageLoadingException;

  User getCreator(ConversationDataHolder conversationDataHolder) throws MessageLoadingException;

  boolean allowsReplies(ConversationDataHolder conversationDataHolder) throws MessageLoadingException;

  Set<User> getParticipants(ConversationDataHolder conversationDataHolder) throws MessageLoadingException;

  /**
   * The sendNotification flag lets callers add users without notifying them.
   */
  void addParticipants(Conversation conversation, List<User> users, boolean sendNotification) throws MessageLoadingException, MessagePersistingException,
      ValidationException;

  /**
   * Unread and total counts are boxed Integers, not primitive ints.
   */
  Integer getUnreadCount(ConversationDataHolder conversationDataHolder) throws MessageLoadingException;

  Integer getTotalCount(ConversationDataHolder conversationDataHolder) throws MessageLoadingException;

  /**
   * The emailNotifyUsers list names who is told about the reply, and sendEmail controls whether
   * any email goes out.
   */
  void addReply(Conversation conversation, Message msg, List<User> emailNotifyUsers, boolean sendEmail) throws MessagePersistingException,
      MessageLoadingException, ValidationException;

  /**
   * The includeDeleted flag decides whether a deleted message can count as the last one.
   */
  Message loadLastMessage(ConversationDataHolder conversationDataHolder, boolean includeDeleted) throws MessageLoadingException;
  
  /**
   * Returns only messages that are both unread and after the given date.
   */
  List<Message> loadUnreadMessagesAfterDate(ConversationDataHolder conversationDataHolder, Date date) throws MessageLoadingException;

  /**
   * Fills the given holder in place rather than returning a new one.
   */
  void initializeConversationDataHolder(ConversationDataHolder dataHolder) throws MessageLoadingException;
}
