package blackboard.data.message;

import static blackboard.data.message.MessageConstants.MESSAGE_DIR;

import blackboard.data.BbFile;
import blackboard.data.message.persistence.CourseMessageAttachmentPersistence;
import blackboard.data.message.persistence.PersistenceFactoryBuilder;
import blackboard.persist.Id;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * Represents a file attachment for a Message.
 * 
 */
public final class MessageAttachment implements Comparable<MessageAttachment>
{

  /**
   * Message bundle fetched once per instance and used for error texts and the deleted-file label.
   */
  private BbResourceBundle _bundle;

  public static final int LESSER = -1;
  public static final int EQUAL = 0;
  public static final int GREATER = 1;

  /**
   * The Message this attachment belongs to.
   */
  final Message _message;

  /**
   * An identifier for the Message Attachment object.
   */
  private String _id;
  
  /**
   * Contains the URL to the client-side attachment e.g.
   * "attachments/attachment1.txt"
   */
  private String _attachmentUrl;
  
  /**
   * The attached file on disk, loaded lazily.
   */
  private BbFile _file;

  /**
   * Label of the attachment for client display.
   */
  private String _fileLabel;

  /**
   * The name of the file.
   */
  private String _fileName;

  /**
   * The name of the attachment file.
   */
  private String _attachmentFileName;
  
  /**
   * The temp file that holds the contents of the uploaded file.  This will be 
   * used to persist the actual file.
   */
  private BbFile _tempFile;

  /**
   * Constructs a MessageAttachment. No external objects, etc.
   * 
   * @param message - the Message associated with this file attachment
   */
  public MessageAttachment(Message message)
  {
    // An attachment must always belong to a message; every persistence lookup goes through the
    // message's box and course.
    if (null == message)
    {
      throw new RuntimeException("Can't associate an attachment with a null message");
    }
    _message = message;
    _bundle = BundleManagerFactory.getInstance().getBundle(MESSAGE_DIR);
  }

  /**
   * Loads the attachment of the given Message.
   *
   * @throws MessageLoadingException
   */
  public static MessageAttachment loadAttachment(Message message) throws MessageLoadingException
  {
    try
    {
      // Any failure, including a null box or course on the message, is rethrown as
      // MessageLoadingException with a localized text.
      return getAttachmentPersistence(message.getBox().getCourse().getId()).loadAttachment(message);
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(MESSAGE_DIR);
      throw new MessageLoadingException(bundle.getString("message.error.attachment.load"), e);
    }
  }

  /**
   * Creates an attachment for the given Message from a temp file.
   *
   * @throws MessageLoadingException
   */
  public static MessageAttachment createAttachment(Message message, BbFile tempFile, String fileName) throws MessageLoadingException
  {
    try
    {
      // The persistence is chosen by the course of the message, so the attachment is stored with
      // that course's implementation.
      return getAttachmentPersistence(message.getBox().getCourse().getId()).
              createAttachment(message, tempFile, fileName);
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(MESSAGE_DIR);
      throw new MessageLoadingException(bundle.getString("message.error.attachment.create"), e);
    }
  }

  /**
   * Get the URL of this Attachment (if one exists).
   */
  public String getAttachmentUrl() throws MessageLoadingException
  {
    // Cached after the first successful lookup; while no attached file is found it stays null and
    // the lookup is retried on each call.
    if (_attachmentUrl == null)
    {
      try
      {
        if (getAttachedFile() != null)
        {
          _attachmentUrl = getAttachmentPersistence(_message.getBox().getCourse().getId()).getAttachmentUrl(this);
        }
      }
      catch (Exception e)
      {
        throw new MessageLoadingException(_bundle.getString("message.error.attachment.url.create"), e);
      }
    }
    return _attachmentUrl;
  }

  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    _id = id;
  }

  public String getAttachmentFileName()
  {
    return _attachmentFileName;
  }

  public void setAttachmentFileName(String attachmentFileName)
  {
    _attachmentFileName = attachmentFileName;
  }

  public Message getMessage()
  {
    return _message;
  }

  /**
   * Get a reference to the File on disk.
   */
  public BbFile getAttachedFile()
  {
    // Lazy load; a null result is not cached, so a missing file is looked up again on every call.
    if (_file == null)
    {
      _file = getAttachmentPersistence(_message.getBox().getCourse().getId()).getAttachedFile(this);
    }
    return _file;
  }

  /**
   * Get a file label for this attachment for client display purposes.
   */
  public String getFileLabel()
  {
    if (_fileLabel == null)
    {
      BbFile f = getAttachedFile();
      // Shown when the file is null or no longer exists on disk.
      String fLabel = _bundle.getString("message.attachment.deleted");

      if (f != null && f.exists())
      {
        // Integer division by 1000, so sizes under 1000 bytes show as 0 kb; for example 2500 bytes
        // gives "2 kb".
        long length = this.storageByteSize() / 1000;
        fLabel = f.getFilename() + " (" + String.valueOf(length) + " kb)";
      }

      // The label is cached, so a file that appears or is deleted later does not change it.
      _fileLabel = fLabel;
    }
    return _fileLabel;
  }

  /**
   * Returns the storage size.
   */
  public long storageByteSize()
  {
    // A missing file counts as size 0.
    return (null == getAttachedFile() ? 0 : getAttachedFile().getSize());
  }

  /**
   * Copies this Attachment that is in some other folder/Message to the
   * targetMessage.
   */
  public void copyTo(Message targetMessage) throws MessagePersistingException
  {
    try
    {
      // Persistence is picked by the target message's course, not this attachment's course.
      getAttachmentPersistence(targetMessage.getBox().getCourse().getId()).copyTo(this, targetMessage);
    }
    catch (Exception e)
    {
      throw new MessagePersistingException(_bundle.getString("message.error.attachment.copy"), e);
    }
  }

  /**
   * Deletes this Attachment.
   */
  public void delete() throws MessagePersistingException
  {
    try
    {
      getAttachmentPersistence(_message.getBox().getCourse().getId()).delete(this);
    }
    catch (Exception e)
    {
      throw new MessagePersistingException(_bundle.getString("message.error.attachment.head.delete"), e);
    }
  }

  public BbFile getTempFile()
  {
    return _tempFile;
  }

  public void setTempFile(BbFile file)
  {
    _tempFile = file;
  }

  public String getFileName()
  {
    return _fileName;
  }

  public void setFileName(String fileName)
  {
    _fileName = fileName;
  }

  /**
   * @return [-1:less, 0:equals, or 1:greater] where -1 means THIS is less than the compared object  
   */
  @Override
  public int compareTo(MessageAttachment matt)
  {
    if (null == matt)
    {
      // Any attachment sorts after null.
      return GREATER;
    }

    BbFile myFile = getAttachedFile();
    BbFile targetFile = matt.getAttachedFile();

    //
    // If the targetFile has no file content, it must be less than.
    // If the myFile has no file content, it can't be bigger / equals
    //
    if (targetFile == null || !targetFile.exists())
    {
      // Two attachments without existing files compare equal; one with content is greater than one
      // without.
      return ((myFile == null || !myFile.exists()) ? EQUAL : GREATER);
    }

    if (myFile == null)
    {
      // Only the null case is tested here; an existing target against a non-existent own file
      // falls through to the size comparison.
      return LESSER;
    }

    // Ordering is by byte size only, so different files of equal size compare equal.
    return Long.valueOf(myFile.getSize()).compareTo(Long.valueOf(targetFile.getSize()));
  }

  /**
   * Hash code is based on the file size if the file exists, or 0 otherwise
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    BbFile myFile = getAttachedFile();
    // Must agree with equals, which compares sizes only; missing files hash alike, and so do equal
    // sizes.
    result = prime * result + ((myFile == null || !myFile.exists()) ? 0 : ((Long) myFile.getSize()).hashCode());
    return result;
  }

  /**
   * Uses the compareTo method to confirm equality.
   */
  @Override
  public boolean equals(Object obj)
  {
    boolean result = false;
    if (obj != null)
    {
      if (obj instanceof MessageAttachment)
      {
        // Equality means equal size or both files missing, not the same attachment id or name.
        result = this.compareTo((MessageAttachment) obj) == EQUAL;
      }
    }
    return result;
  }
  
  //
  // Private methods
  //
  private static CourseMessageAttachmentPersistence getAttachmentPersistence(Id courseId)
  {
    return new PersistenceFactoryBuilder().getFactory(courseId).getAttachmentPersistence();
  }
}
