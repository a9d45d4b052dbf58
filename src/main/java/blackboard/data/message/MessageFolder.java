package blackboard.data.message;

import blackboard.base.GenericFieldComparator;
import blackboard.data.message.persistence.CourseMessageFolderPersistence;
import blackboard.data.message.persistence.CourseMessagePersistence;
import blackboard.data.message.persistence.PersistenceFactoryBuilder;
import blackboard.data.message.persistence.impl.flatfile.FlatFileCourseMessageFolderPersistence;
import blackboard.data.message.persistence.impl.flatfile.FlatFileCourseMessagePersistence;
import blackboard.data.message.persistence.impl.relational.RelationalCourseMessagePersistence;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Defines a folder in a MessageBox.
 */
public final class MessageFolder
{
  private final FolderDataHolder _dir;

  private CourseMessageFolderPersistence _persistStrategy;

  private MessageBox _box;

  /**
   * All the messages in this folder (if loaded)
   */
  private Map<String, Message> _messages;

  /**
   * Builds a MessageFolder object using the folder persistence of the
   * MessageBox's course.
   * 
   * @param box Reference to the MessageBox
   * @param name The name of the folder
   * @param label The label of the folder
   */
  private MessageFolder(MessageBox box, String name, String label)
  {
    // Builds the folder persistence from the box's course; box and course must not be null.
    this(box, name, label, new PersistenceFactoryBuilder().getFactory(box.getCourse().getId()).getFolderPersistence());
  }

  /**
   * Builds a MessageFolder object using the given folder persistence, which
   * also initializes the folder.
   * 
   * @param box Reference to the MessageBox
   * @param name The name of the folder
   * @param label The label of the folder
   * @param folderPersistence The persistence strategy of the folder
   */
  public MessageFolder(MessageBox box, String name, String label, CourseMessageFolderPersistence folderPersistence)
  {
    this._box = box;
    // The data holder must be created before initMessageFolder, which receives this folder.
    _dir = folderPersistence.makeFolderDataHolder(box, name, label);

    _persistStrategy = folderPersistence;
    // Runs last so the strategy sees the box, data holder and itself already set.
    _persistStrategy.initMessageFolder(this);
  }

  /**
   * Tells the client-application how to gain access to the folder data. The
   * method relies on a persistence strategy object to initialize the folder.
   * <p>
   * The persistence strategy has methods to access the folder and the message
   * files contained within.
   * 
   * @param box
   * @param name
   * @param label
   * @return
   */
  public static MessageFolder initMessageFolder(MessageBox box, String name, String label)
  {
    return new MessageFolder(box, name, label);
  }

  public MessageBox getMessageBox()
  {
    return _box;
  }

  public void setMessageBox(MessageBox box)
  {
    this._box = box;
  }

  /**
   * Get the identifier of this folder.
   * 
   * @return
   */
  public String getName()
  {
    return _dir.getIdentifer();
  }

  /**
   * Get the display label of this folder.
   * 
   * @return
   */
  public String getLabel()
  {
    return _dir.getLabel();
  }

  /**
   * Allows the client-side application to customize the MessageFolder label.
   * 
   * @param label
   */
  public void setLabel(String label)
  {
    _dir.setLabel(label);
  }

  /**
   * Access the data used to represent the persisted version of the message
   * folder.
   * 
   * @return
   */
  public Object getFolderImpl()
  {
    return _dir.getFolderSpecificImpl();
  }

  /**
   * Stores the metadata for this folder.
   */
  public void save() throws MessagePersistingException
  {
    try
    {
      _persistStrategy.save(_box, this);
    }
    catch (Exception e)
    {
      // Wrapped without a localized message, unlike other persistence errors.
      throw new MessagePersistingException(e);
    }
  }

  /**
   * Deletes this folder.
   * 
   * @throws MessagePersistingException
   */
  public void delete() throws MessagePersistingException
  {
    _persistStrategy.delete(this);
  }

  /**
   * Get a reference to the Message object, or null if no messageId is given.
   * The folder of a loaded message without one is set to this folder.
   * 
   * @param messageId - the external message Id
   * @return
   */
  public Message getMessage(String messageId) throws MessageLoadingException
  {
    if (StringUtil.notEmpty(messageId))
    {
      Message message = Message.loadMessage(this, messageId, null);
      // An already set folder is kept; only a missing one is filled in.
      if (message != null && message.getFolder() == null)
      {
        message.setFolder(this);
      }
      return message;
    }
    return null;
  }

  /**
   * Returns TRUE if the folder is a personal (e.g. non-system), false if it is
   * a system folder e.g. inbox or sent.
   * 
   * @return
   */
  public boolean getIsPersonalFolder()
  {
    return !getIsSystemFolder();
  }

  /**
   * Is this a system folder, or some other custom/(or personal) folder.
   * 
   * @return
   */
  public boolean getIsSystemFolder()
  {
    return _dir.getIsSystemFolder();
  }

  /**
   * Return a list view of all the message objects in this folder, sorted by
   * creation date.
   * 
   * @return
   */
  public List<Message> getMessageList()
  {
    Map<String, Message> m = getMessages();
    if (m != null)
    {
      List<Message> sortedMessages = new ArrayList<Message>(m.values());

      // Sorted by getDateCreated through reflection; false selects the comparator's direction.
      Collections.sort(sortedMessages, new GenericFieldComparator<Message>(false, "getDateCreated", Message.class));

      // Returns a fresh list each call, so callers may modify it.
      return new ArrayList<Message>(sortedMessages);
    }
    else
    {
      return new ArrayList<Message>();
    }
  }

  /**
   * Returns the messages of this folder, loading them on first use.
   * 
   * @return
   */
  Map<String, Message> getMessages()
  {
    if (_messages == null)
    {
      // Loaded once; new messages are not seen until a new folder object is made.
      _messages = Message.loadMessages(this);
    }
    return _messages;
  }

  /**
   * Method to get a new instance of MessagePersistence based on the 
   * implementation used for this MessageFolder.  This method is used 
   * for lazy-loading
   * @return
   */
  public CourseMessagePersistence getNewCourseMessagePersistenceInstance()
  {
    // Mirrors the choice in MessageBox, keyed on this folder's strategy.
    return (_persistStrategy instanceof FlatFileCourseMessageFolderPersistence) ?
      new FlatFileCourseMessagePersistence() :
      new RelationalCourseMessagePersistence();
  }

  /**
   * Returns the number of unread messages.
   * 
   * @return Integer
   */
  public int getUnreadMessageCount()
  {
    // Loads and sorts all messages just to count the unread ones.
    return getUnreadMessageList().size();
  }

  /**
   * Returns the messages that have a state of unread.
   */
  public List<Message> getUnreadMessageList()
  {
    List<Message> msgs = getMessageList();
    List<Message> unread = new ArrayList<Message>();
    for (Message msg : msgs)
    {
      if (!msg.getHasBeenRead())
      {
        unread.add(msg);
      }
    }
    return unread;
  }

  /**
   * Returns the unread messages as MessageLight objects.
   * 
   * @return
   */
  public List<MessageLight> getUnreadMessageListLight()
  {
    List<Message> msgs = getMessageList();
    List<MessageLight> unread = new ArrayList<MessageLight>();
    for (Message msg : msgs)
    {
      if (!msg.getHasBeenRead())
      {
        unread.add(toMessageLight(msg));
      }
    }
    return unread;
  }

  /**
   * Converts a Message to a MessageLight.
   * 
   * @param m
   * @return
   */
  public static MessageLight toMessageLight(Message m)
  {
    MessageLight ml = new MessageLight();
    // The folder must be set on the message, or this throws a NullPointerException.
    ml.setFolder(m.getFolder().getLabel().toLowerCase());
    ml.setId(m.getId().toExternalString());
    // Overwrites the id set on the previous line, so the message id is what is kept.
    ml.setId(m.getMessageId());
    ml.setSubject(m.getSubject());
    ml.setFileName(m.getMessageId());
    return ml;
  }

  @Override
  public String toString()
  {
    return getName();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    MessageFolder that = (MessageFolder) o;
    // Name, personal flag and label all take part, so a relabelled folder no longer equals its old
    // copy.
    return new EqualsBuilder().append(getName(), that.getName()).append(getIsPersonalFolder(), that.getIsPersonalFolder()).append(getLabel(), that.getLabel()).isEquals();
  }

  @Override
  public int hashCode()
  {
    // Built from the same fields as equals, to keep the two consistent.
    return new HashCodeBuilder().append(getName()).append(getIsPersonalFolder()).append(getLabel()).toHashCode();
  }

}
