/*
 * Hands out the five persistence services from one object, so a caller picks a storage style once.
 */
package blackboard.data.message.persistence;

public interface PersistenceFactory {

  ConversationPersistence getConversationPersistence();
  
  CourseMessageFolderPersistence getFolderPersistence();
  
  CourseMessagePersistence getMessagePersistence();
  
  CourseMessageAttachmentPersistence getAttachmentPersistence();
  
  MessageBoxPersistence getMessageBoxPersistence();
}
