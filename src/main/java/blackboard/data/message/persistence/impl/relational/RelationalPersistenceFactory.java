/*
 * Hands out the relational implementations of each message persistence interface: conversations,
 * folders, messages, attachments and message boxes. Each getter builds a new instance per call,
 * and the factory has no fields, so callers share no state through it. Message boxes created by
 * the box persistence each carry a fresh factory of this type.
 */
package blackboard.data.message.persistence.impl.relational;

import blackboard.data.message.persistence.ConversationPersistence;
import blackboard.data.message.persistence.CourseMessageAttachmentPersistence;
import blackboard.data.message.persistence.CourseMessageFolderPersistence;
import blackboard.data.message.persistence.CourseMessagePersistence;
import blackboard.data.message.persistence.MessageBoxPersistence;
import blackboard.data.message.persistence.PersistenceFactory;

public class RelationalPersistenceFactory implements PersistenceFactory
{

  @Override
  public ConversationPersistence getConversationPersistence()
  {
    return new RelationalConversationPersistence();
  }

  @Override
  public CourseMessageFolderPersistence getFolderPersistence()
  {
    return new RelationalCourseMessageFolderPersistence();
  }

  @Override
  public CourseMessagePersistence getMessagePersistence()
  {
    return new RelationalCourseMessagePersistence();
  }

  @Override
  public CourseMessageAttachmentPersistence getAttachmentPersistence()
  {
    return new RelationalCourseMessageAttachmentPersistence();
  }

  @Override
  public MessageBoxPersistence getMessageBoxPersistence()
  {
    return new RelationalMessageBoxPersistence();
  }
}
