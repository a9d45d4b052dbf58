/*
 * A mutable holder with one getter and one setter per field and no checks, so any field stays null
 * until it is set. The list passed to setTo is stored as given, and getTo returns that same list.
 */
package blackboard.platform.coursemessage;

import blackboard.data.user.User;
import blackboard.platform.intl.BbResourceBundle;

import java.util.List;

/**
 * What an email about a course message carries: sender, recipients, subject, body and the course
 * and conversation it links to.
 */
public class CourseMessageEmail
{
  /**
   * Carried along with the other fields; nothing in this class reads it.
   */
  private BbResourceBundle _bundle;
  private User _from;
  private List<User> _to;
  private String _subject;
  private String _messageBody;
  /**
   * The conversation and the course are named by plain strings here, not by persist Id values.
   */
  private String _conversationExternalId;
  private String _courseExternalId;
  private String _courseName;

  public BbResourceBundle getBundle()
  {
    return _bundle;
  }

  public void setBundle( BbResourceBundle bundle )
  {
    _bundle = bundle;
  }

  public User getFrom()
  {
    return _from;
  }

  public void setFrom( User from )
  {
    _from = from;
  }

  public List<User> getTo()
  {
    return _to;
  }

  /**
   * Keeps the caller's list itself, so later changes the caller makes show through getTo.
   */
  public void setTo( List<User> to )
  {
    _to = to;
  }

  public String getSubject()
  {
    return _subject;
  }

  public void setSubject( String subject )
  {
    _subject = subject;
  }

  public String getMessageBody()
  {
    return _messageBody;
  }

  public void setMessageBody( String messageBody )
  {
    _messageBody = messageBody;
  }

  public String getConversationExternalId()
  {
    return _conversationExternalId;
  }

  public void setConversationExternalId( String conversationExternalId )
  {
    _conversationExternalId = conversationExternalId;
  }

  public String getCourseExternalId()
  {
    return _courseExternalId;
  }

  public void setCourseExternalId( String courseExternalId )
  {
    _courseExternalId = courseExternalId;
  }

  public String getCourseName()
  {
    return _courseName;
  }

  public void setCourseName( String courseName )
  {
    _courseName = courseName;
  }
}
