/*
 * Binds one conversation id to a participant's message box and forwards reads and actions to the
 * box's conversation persistence strategy, always passing the same per-participant data holder.
 * The holder is built in the constructor from the box's owner and course. The strategy is asked to
 * initialize it lazily, on the first call that goes through persistence(), and later calls reuse
 * it. The broadcast and reply setters only change the holder; their getters read through the
 * strategy.
 */
package blackboard.data.message;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.data.message.persistence.ConversationPersistence;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The thread of course messages that one participant sees in his message box. Everything is read
 * and written through the box's conversation persistence (flat file or relational).
 */
public class Conversation
{
  private final MessageBox _box;
  private final ConversationDataHolder _dataHolder;
  private final ConversationPersistence _persistence;
  private boolean _initialized;
  /**
   * A persistence Id, separate from the string conversation id in the holder; it stays null until
   * setId is called.
   */
  private Id _id;

  public Conversation( MessageBox box, String conversationId ) throws ValidationException
  {
    this( box, conversationId, false );
  }

  /**
   * Box and id are checked before anything is built. ignoreCourseMembership is only passed on to
   * the holder.
   */
  public Conversation( MessageBox box, String conversationId, boolean ignoreCourseMembership )
    throws ValidationException
  {
    if ( box == null || conversationId == null )
    {
      throw new ValidationException( "A conversation needs a message box and an id." );
    }
    _box = box;
    _dataHolder = new ConversationDataHolder( conversationId, box.getOwner(), box.getCourse(), ignoreCourseMembership );
    // The strategy is fetched once, here, so later calls use the persistence the box gave at
    // construction.
    _persistence = box.getConversationPersistenceStrategy();
  }

  public Conversation( Course course, User participant, String conversationId ) throws ValidationException
  {
    this( initBox( course, participant ), conversationId );
  }

  /**
   * Checks the arguments before loading the participant's box in the course. A box-loading failure
   * becomes a ValidationException that keeps the original message and cause, so the calling
   * constructor throws only that checked type.
   */
  private static MessageBox initBox( Course course, User participant ) throws ValidationException
  {
    if ( course == null || participant == null )
    {
      throw new ValidationException( "A conversation needs a course and a participant." );
    }
    try
    {
      return MessageBox.initMessageBox( participant, course );
    }
    catch ( MessageLoadingException e )
    {
      throw new ValidationException( e.getMessage(), e );
    }
  }

  /**
   * Creates a conversation whose first message is initialMessage, in the boxes of its sender and
   * its recipients.
   */
  public static Conversation createConversation( Message initialMessage, boolean canBeRepliedTo, boolean isBroadcast,
                                                 boolean deliverMessageToAuthor ) throws MessagePersistingException,
    MessageLoadingException, PersistenceException, ValidationException
  {
    // The strategy comes from the box of initialMessage, so that message must already carry a box;
    // no Conversation object is needed beforehand.
    return initialMessage.getBox().getConversationPersistenceStrategy()
        .createConversation( initialMessage, canBeRepliedTo, isBroadcast, deliverMessageToAuthor );
  }

  /**
   * Every persistence-backed getter and action goes through here. The flag is set before
   * initializeConversationDataHolder runs, so the holder is initialized at most once per instance.
   */
  private ConversationPersistence persistence() throws MessageLoadingException
  {
    if ( !_initialized )
    {
      _initialized = true;
      _persistence.initializeConversationDataHolder( _dataHolder );
    }
    return _persistence;
  }

  public ConversationDataHolder getConversationDataHolder()
  {
    return _dataHolder;
  }

  public String getConversationId()
  {
    return _dataHolder.getId();
  }

  public Id getId()
  {
    return _id;
  }

  public void setId( Id id )
  {
    _id = id;
  }

  public MessageBox getMessageBox()
  {
    return _box;
  }

  public boolean getIsBroadcast() throws MessageLoadingException
  {
    return persistence().isBroadcast( _dataHolder );
  }

  /**
   * Writes only into the holder; getIsBroadcast reads through the strategy, which receives this
   * same holder.
   */
  public void setIsBroadcast( boolean isBroadcast )
  {
    _dataHolder.setIsBroadcast( isBroadcast );
  }

  public boolean getCanBeRepliedTo() throws MessageLoadingException
  {
    return persistence().allowsReplies( _dataHolder );
  }

  public void setCanBeRepliedTo( boolean canBeRepliedTo )
  {
    _dataHolder.setCanBeRepliedTo( canBeRepliedTo );
  }

  public Date getDateUpdated() throws MessageLoadingException
  {
    return persistence().getDateUpdated( _dataHolder );
  }

  public Integer getUnreadCount() throws MessageLoadingException
  {
    return persistence().getUnreadCount( _dataHolder );
  }

  public Map<String, Message> getMessages() throws MessageLoadingException
  {
    return persistence().loadMessagesByConversation( _dataHolder );
  }

  public Message getMessage( String messageId ) throws KeyNotFoundException, MessageLoadingException
  {
    return persistence().loadMessageByMessageId( _dataHolder, messageId );
  }

  /**
   * @return true when the participant sees no message of this conversation
   */
  public boolean isEmpty() throws MessageLoadingException
  {
    Map<String, Message> messages = getMessages();
    // A null map from the strategy counts as empty, as does a map with no entries.
    return messages == null || messages.isEmpty();
  }

  public void addReply( Message message, List<User> newParticipants, boolean isBroadcast )
    throws MessagePersistingException, MessageLoadingException, ValidationException
  {
    persistence().addReply( this, message, newParticipants, isBroadcast );
  }

  public void addParticipants( List<User> users, boolean isBroadcast ) throws MessageLoadingException,
    MessagePersistingException, ValidationException
  {
    persistence().addParticipants( this, users, isBroadcast );
  }

  public void delete() throws KeyNotFoundException, MessageLoadingException
  {
    persistence().deleteConversation( this );
  }
}
