package blackboard.platform.stream;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.CalendarUtil;
import blackboard.util.StringUtil;

import java.util.Calendar;

/**
 * Base for raw stream rows mapped to database columns; each new element is stamped with the
 * current time, shifted by any context offset.
 */
public abstract class BaseRawStreamElement extends AbstractIdentifiable 
{
  
  public BaseRawStreamElement()
  {
    // The date is set here so every subclass instance starts with an event date; callers may
    // override it later.
    setEventDate(getRelativeEventDate());
  }
  
  /**
   * Maximum length of the event text. Specific implementations may set a length
   * appropriate to the space allotted in their raw stream table.
   */
  public static int EVENT_TEXT_MAX_LENGTH = 100;

  /**
   * Name of the context attribute specifying the raw stream offset in time.
   * See {@link #getRelativeEventDate()}
   */
  public static String EVENT_DATE_OFFSET_CONTEXT_ATTRIBUTE_NAME = 
                                          "BaseRawStreamElement.eventDateOffset";

  @Column(value = "crsmain_pk1", def = BaseRawStreamElementDef.COURSE_ID)
  @RefersTo(Course.class)
  private Id _courseId;


  @Column(value = "course_contents_pk1", def = BaseRawStreamElementDef.COURSE_CONTENTS_ID)
  @RefersTo(Content.class)
  private Id _contentId;

  @Column(value = "actor_pk1", def = BaseRawStreamElementDef.ACTOR_ID)
  @RefersTo(User.class)
  private Id _actorId;

  @Column(value = "actee_pk1", def = BaseRawStreamElementDef.ACTEE_ID)
  @RefersTo(User.class)
  private Id _acteeId;

  @Column(value = "group_pk1", def = BaseRawStreamElementDef.GROUP_ID)
  @RefersTo(Group.class)
  private Id _groupId;

  @Column(value = "event_date", def = BaseRawStreamElementDef.EVENT_DATE)
  private Calendar _eventDate;

  /**
   * Event text is mapped as multi-byte text.
   */
  @Column(value = "event_text", def = BaseRawStreamElementDef.EVENT_TEXT, multiByte = true)
  private String _eventText;

  public Id getActorId()
  {
    return _actorId;
  }

  public void setActorId(Id actorId)
  {
    _actorId = actorId;
  }

  public Id getActeeId()
  {
    return _acteeId;
  }

  public void setActeeId(Id acteeId)
  {
    _acteeId = acteeId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public Calendar getEventDate()
  {
    return _eventDate;
  }

  public void setEventDate(Calendar eventDate)
  {
    _eventDate = eventDate;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public void setGroupId(Id groupId)
  {
    _groupId = groupId;
  }

  public void setEventText(String eventText)
  {
    _eventText = eventText;
  }

  /**
   * @return the eventText
   */
  public String getEventText()
  {
    return _eventText;
  }

  public void setContentId(Id contentId)
  {
    _contentId =  contentId;
  }

  public Id getContentId()
  {
    return _contentId;
  }

  /**
   * Returns a Calendar for the current date, shifted by the relative offset
   * held in the current Context under EVENT_DATE_OFFSET_CONTEXT_ATTRIBUTE_NAME.
   * If no offset is set, then the current date is returned alone.
   * See {@link CalendarUtil#parseRelativeDate(java.lang.String)} for the
   * accepted values for the offset.
   */
  private Calendar getRelativeEventDate()
  {
    Calendar cal = Calendar.getInstance();

    String s = null;
    // Without a current context, no offset applies and the plain current time is used.
    Context context = ContextManagerFactory.getInstance().getContext(); 
    if (null != context)
    {
      s = (String)context.getAttribute(EVENT_DATE_OFFSET_CONTEXT_ATTRIBUTE_NAME);
    }

    if (StringUtil.notEmpty(s))
    {
      // A non-empty offset replaces the current time with the parsed relative date.
      cal = CalendarUtil.parseRelativeDate(s);
    }

    return cal;
  }

}
