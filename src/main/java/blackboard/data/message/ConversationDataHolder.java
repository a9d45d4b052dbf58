/*
 * Carries one participant's view of a conversation between Conversation and the persistence
 * strategies. The identity fields are fixed at construction. The loaded fields are plain mutable
 * slots with no checks, filled and read by whoever holds the object.
 */
package blackboard.data.message;

import blackboard.data.course.Course;
import blackboard.data.user.User;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * The state of one conversation as seen by one participant. The persistence strategies fill the
 * fields lazily; a null field means "not loaded yet".
 */
public class ConversationDataHolder
{
  private final String _id;
  private final User _user;
  private final Course _course;
  /**
   * Only stored and handed out through isIgnoreCourseMembership; the value comes from the
   * Conversation constructor.
   */
  private final boolean _ignoreCourseMembership;
  private Map<String, Message> _messages;
  private Set<User> _participants;
  private User _creator;
  private Date _dateCreated;
  private Date _dateUpdated;
  /**
   * Boxed Boolean and Integer types let an unloaded null stay distinct from false or 0.
   */
  private Boolean _isBroadcast;
  private Boolean _canBeRepliedTo;
  /**
   * ConversationUtil keeps this in step with the messages map, adding one for each unread message
   * it puts in.
   */
  private Integer _unreadCount;
  private Integer _totalCount;

  public ConversationDataHolder( String id, User user, Course course, boolean ignoreCourseMembership )
  {
    _id = id;
    _user = user;
    _course = course;
    _ignoreCourseMembership = ignoreCourseMembership;
  }

  public String getId()
  {
    return _id;
  }

  public User getUser()
  {
    return _user;
  }

  public Course getCourse()
  {
    return _course;
  }

  public boolean isIgnoreCourseMembership()
  {
    return _ignoreCourseMembership;
  }

  public Map<String, Message> getMessages()
  {
    return _messages;
  }

  public void setMessages( Map<String, Message> messages )
  {
    _messages = messages;
  }

  public Set<User> getParticipants()
  {
    return _participants;
  }

  public void setParticipants( Set<User> participants )
  {
    _participants = participants;
  }

  public User getCreator()
  {
    return _creator;
  }

  public void setCreator( User creator )
  {
    _creator = creator;
  }

  public Date getDateCreated()
  {
    return _dateCreated;
  }

  public void setDateCreated( Date dateCreated )
  {
    _dateCreated = dateCreated;
  }

  public Date getDateUpdated()
  {
    return _dateUpdated;
  }

  public void setDateUpdated( Date dateUpdated )
  {
    _dateUpdated = dateUpdated;
  }

  public Boolean getIsBroadcast()
  {
    return _isBroadcast;
  }

  public void setIsBroadcast( Boolean isBroadcast )
  {
    _isBroadcast = isBroadcast;
  }

  public Boolean getCanBeRepliedTo()
  {
    return _canBeRepliedTo;
  }

  public void setCanBeRepliedTo( Boolean canBeRepliedTo )
  {
    _canBeRepliedTo = canBeRepliedTo;
  }

  public Integer getUnreadCount()
  {
    return _unreadCount;
  }

  public void setUnreadCount( Integer unreadCount )
  {
    _unreadCount = unreadCount;
  }

  public Integer getTotalCount()
  {
    return _totalCount;
  }

  public void setTotalCount( Integer totalCount )
  {
    _totalCount = totalCount;
  }
}
