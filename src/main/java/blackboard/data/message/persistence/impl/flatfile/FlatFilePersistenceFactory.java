/*
 * Supplies the flat-file implementation of each messaging persistence interface, building a new
 * instance on every call instead of sharing one. Each MessageBox built by
 * FlatFileMessageBoxPersistence gets a new factory of this type through its constructor.
 */
package blackboard.data.message.persistence.impl.flatfile;

import blackboard.data.message.persistence.ConversationPersistence;
import blackboard.data.message.persistence.CourseMessageAttachmentPersistence;
import blackboard.data.message.persistence.CourseMessageFolderPersistence;
import blackboard.data.message.persistence.CourseMessagePersistence;
import blackboard.data.message.persistence.MessageBoxPersistence;
import blackboard.data.message.persistence.PersistenceFactory;

public class FlatFilePersistenceFactory implements PersistenceFactory
{
  public ConversationPersistence getConversationPersistence()
  {
    return new FlatFileConversationPersistence();
  }

  public CourseMessageFolderPersistence getFolderPersistence()
  {
    return new FlatFileCourseMessageFolderPersistence();
  }

  public CourseMessagePersistence getMessagePersistence()
  {
    return new FlatFileCourseMessagePersistence();
  }

  public CourseMessageAttachmentPersistence getAttachmentPersistence()
  {
    return new FlatFileCourseMessageAttachmentPersistence();
  }

  public MessageBoxPersistence getMessageBoxPersistence()
  {
    // Each new instance loads the messaging resource bundle when it is constructed.
    return new FlatFileMessageBoxPersistence();
  }
}
