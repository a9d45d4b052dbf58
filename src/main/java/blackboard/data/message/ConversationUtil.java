package blackboard.data.message;

import blackboard.base.FormattedText;
import blackboard.data.course.CourseMembership;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers shared by the flat-file and relational conversation persistence.
 */
public class ConversationUtil
{
  private ConversationUtil()
  {
  }

  /**
   * @return a placeholder user standing for a sender or creator that no longer exists
   */
  public static User getUnknownUser()
  {
    // A new placeholder is made on each call; only its family name is set, from the messaging
    // bundle.
    User unknownUser = new User();
    unknownUser.setFamilyName( BundleManagerFactory.getInstance().getBundle( "messaging" )
        .getString( "message.error.user.unknown" ) );
    return unknownUser;
  }

  /**
   * Adds one message to the holder and keeps its counts, dates and creator in step.
   */
  public static void populateConversationDataHolderFromMessage( ConversationDataHolder dataHolder, Message message )
  {
    if ( dataHolder.getMessages() == null )
    {
      dataHolder.setMessages( new HashMap<String, Message>() );
    }
    // A message whose id is already present replaces the earlier entry, so the total count, which
    // is the map size, does not grow.
    dataHolder.getMessages().put( message.getMessageId(), message );
    dataHolder.setTotalCount( dataHolder.getMessages().size() );
    // A count that is not loaded yet starts from 0; each unread message passed in adds one.
    int unread = dataHolder.getUnreadCount() == null ? 0 : dataHolder.getUnreadCount();
    dataHolder.setUnreadCount( message.getHasBeenRead() ? unread : unread + 1 );
    Date created = message.getDateCreated();
    if ( created != null )
    {
      // The earliest message sets both the creation date and the creator, and on a tie the first
      // one seen stays. For messages at 10:00, 9:00 and 11:00, the created date is 9:00 and the
      // creator is that message's sender.
      if ( dataHolder.getDateCreated() == null || created.before( dataHolder.getDateCreated() ) )
      {
        dataHolder.setDateCreated( created );
        dataHolder.setCreator( message.getFrom() );
      }
      // The latest message date becomes the update date. A message without a date changes neither
      // date nor the creator.
      if ( dataHolder.getDateUpdated() == null || created.after( dataHolder.getDateUpdated() ) )
      {
        dataHolder.setDateUpdated( created );
      }
    }
  }

  /**
   * Fills the holder from the relational rows of the conversation that the box's owner sees.
   */
  public static void populateConversationDataHolder( MessageBox box, ConversationDataHolder dataHolder,
                                                     List<CourseMessage> courseMessages ) throws PersistenceException
  {
    Map<String, Message> messages = new HashMap<String, Message>();
    dataHolder.setMessages( messages );
    // Starts from a fresh map and an unloaded unread count, so the counts come only from these
    // rows.
    dataHolder.setUnreadCount( null );
    for ( CourseMessage courseMessage : courseMessages )
    {
      Message message = CourseMessage.toMessage( box, null, courseMessage );
      // The message id is the external string of the row's Id.
      message.setMessageId( courseMessage.getId().toExternalString() );
      populateConversationDataHolderFromMessage( dataHolder, message );
    }
  }

  /**
   * @return the text of the system message announcing that users were added, or null when no one
   *         was added and the conversation did not become a broadcast
   */
  public static FormattedText getAddParticipantsSystemMessageText( List<User> addedUsers, User sender,
                                                                   boolean isBroadcast )
  {
    StringBuilder text = new StringBuilder( name( sender ) );
    // Broadcast wins over added users. Otherwise, with added users A and B, the text reads "S
    // added A, B to the conversation."
    if ( isBroadcast )
    {
      text.append( " sent this conversation to all course members." );
    }
    else if ( addedUsers != null && !addedUsers.isEmpty() )
    {
      text.append( " added " );
      for ( int i = 0; i < addedUsers.size(); i++ )
      {
        text.append( i == 0 ? "" : ", " ).append( name( addedUsers.get( i ) ) );
      }
      text.append( " to the conversation." );
    }
    else
    {
      return null;
    }
    return new FormattedText( text.toString(), FormattedText.Type.PLAIN_TEXT );
  }

  private static String name( User user )
  {
    // Without a given name, only the family name is used, with no leading space.
    return ( user.getGivenName() == null ? "" : user.getGivenName() + " " ) + user.getFamilyName();
  }

  /**
   * @return true when every member of the conversation's course takes part in it
   */
  public static boolean validateIfIsBroadcast( ConversationDataHolder dataHolder, Set<User> participants )
    throws MessageLoadingException
  {
    try
    {
      // Every course member must be a participant. Extra participants do not matter, and a course
      // with no memberships gives true.
      for ( CourseMembership membership : CourseMembershipDbLoader.Default.getInstance()
          .loadByCourseId( dataHolder.getCourse().getId() ) )
      {
        boolean found = false;
        for ( User participant : participants )
        {
          found |= participant.getId().equals( membership.getUserId() );
        }
        if ( !found )
        {
          return false;
        }
      }
      return true;
    }
    catch ( PersistenceException e )
    {
      // A failure to load memberships is reported as a loading failure of the conversation.
      throw new MessageLoadingException( e );
    }
  }
}
