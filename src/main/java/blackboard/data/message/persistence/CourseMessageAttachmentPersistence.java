package blackboard.data.message.persistence;

import blackboard.data.BbFile;
import blackboard.data.message.Message;
import blackboard.data.message.MessageAttachment;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;

/**
 * Storage of the single file attached to a course message.
 */
public interface CourseMessageAttachmentPersistence {

  /**
   * Returns null when the message has no attachment, as the converter relies on.
   */
  public MessageAttachment loadAttachment(Message msg) throws MessageLoadingException;

  public MessageAttachment createAttachment(Message message, BbFile file, String fileName) throws MessageLoadingException;

  public void delete(MessageAttachment attachment) throws MessagePersistingException;

  public BbFile getAttachedFile(MessageAttachment attachment);

  /**
   * Copy the attachment to the target message.
   * 
   * @param attachment the source of the copy
   * @param msgTo the target of the copy
   * 
   * @throws Exception
   */
  public void copyTo(MessageAttachment attachment, Message msgTo) throws Exception;

  public String getAttachmentUrl(MessageAttachment attachment) throws Exception;
}
