package blackboard.data.message.persistence;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.message.Message;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;

import java.util.Map;

/**
 * Storage operations for individual course messages.
 */
public interface CourseMessagePersistence {

  /**
   * Sets the 'hasBeenRead' flag of the message and optionally sends the read notification email.
   * 
   * @throws MessagePersistingException 
   */
  void setHasBeenRead(Message msg, boolean hasBeenRead, boolean sendNotificaitonEmail) throws ValidationException, MessagePersistingException, MessageLoadingException;
  
  /**
   * Persist the message.
   * 
   * @throws MessagePersistingException
   */
  void save(Message msg)throws MessagePersistingException;
  
  /**
   * Change the containing folder for a single message. 
   * 
   * @param msg
   * @param folderNew
   * @throws MessagePersistingException
   */
  void move(Message msg, MessageFolder folderCurrent, MessageFolder folderNew) throws MessagePersistingException;
  
  /**
   * Delete the message.
   * 
   * @throws MessagePersistingException
   */
  void delete(Message msg) throws MessagePersistingException;
  
  /**
   * Loads the body only when it has not been loaded yet, and returns it.
   */
  FormattedText loadBodyIfNull(Message msg) throws MessageLoadingException; 
  
  /**
   * Returns the messages in the folder for the user, keyed by message id.
   */
  Map<String, Message> loadMessages(MessageFolder folder, String userId);
    
  /**
   * Get messages for the folder.
   * 
   * @param firstRow First row to return.
   * @param numRows Number of rows to return.
   */
  Map<String, Message> loadMessages(MessageFolder folder, int firstRow, int numRows, int iSortCol, int iSortDir,
      boolean fStripDeleted);
  
  /**
   * Loads a single message from the folder for the given user.
   */
  Message loadMessage(MessageFolder folder, String userId, String messageId) throws MessageLoadingException;

  /**
   * Delivers a message that has already been composed to its recipients.
   */
  void processSendMessage(Message message) throws MessagePersistingException, MessageLoadingException;
}
