/*
 * Models a single tracked event as a BbObject whose values live in the inherited attribute map,
 * under the keys also listed in TrackingEventDef. Each getter and setter reads or writes one
 * attribute. The exception is the content, which is held in a transient field outside the map and
 * cleared by clearTransient. The nested Status type converts between two enum constants and the
 * integers 1 and 0 stored in the Status attribute. Type enumerates the kinds of event recorded
 * under EventType.
 */
package blackboard.platform.tracking.data;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.data.content.Content;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.util.StringUtil;

import java.util.Calendar;

public class TrackingEvent extends BbObject
{
  private static final long serialVersionUID = -6357683680786289359L;

  public static class Status extends BbEnum
  {
    private static final Integer SUCCESS_VALUE = Integer.valueOf(1);
    private static final Integer FAILURE_VALUE = Integer.valueOf(0);

    public static final Status SUCCESS = new Status("SUCCESS");
    public static final Status FAILURE = new Status("FAILURE");

    private Status(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static Status[] getValues()
    {
      return (Status[])getValues(Status.class);
    }

    public static Status fromExternalString(String externalString) throws IllegalArgumentException
    {
      return (Status)fromExternalString(externalString, Status.class);
    }

    /**
     * Maps a stored integer back to a constant: 1 gives SUCCESS and 0 gives FAILURE; any other
     * value, including null, throws a RuntimeException naming the value.
     */
    public static Status getStatus(Integer statusValue)
    {
      if (SUCCESS_VALUE.equals(statusValue)) {
        return SUCCESS;
      }
      if (FAILURE_VALUE.equals(statusValue)) {
        return FAILURE;
      }
      throw new RuntimeException("Invalid status value (" + statusValue + ")");
    }

    /**
     * Inverse of getStatus; anything other than the two constants, null included, throws, so
     * setStatus never stores a value that getStatus cannot read back.
     */
    public static Integer getIntegerValue(Status s)
    {
      if (SUCCESS.equals(s)) {
        return SUCCESS_VALUE;
      }
      if (FAILURE.equals(s)) {
        return FAILURE_VALUE;
      }
      throw new RuntimeException("Invalid Status");
    }
  }

  /**
   * In every constant the string passed to the constructor equals the field name.
   */
  public static class Type extends BbEnum
  {
    public static final Type PAGE_ACCESS = new Type("PAGE_ACCESS");
    public static final Type MODULE_ACCESS = new Type("MODULE_ACCESS");
    public static final Type LOGIN_ATTEMPT = new Type("LOGIN_ATTEMPT");
    public static final Type LOGOUT = new Type("LOGOUT");
    public static final Type SESSION_TIMEOUT = new Type("SESSION_TIMEOUT");
    public static final Type COURSE_ACCESS = new Type("COURSE_ACCESS");
    public static final Type CONTENT_ACCESS = new Type("CONTENT_ACCESS");
    public static final Type SESSION_INIT = new Type("SESSION_INIT");
    public static final Type TAB_ACCESS = new Type("TAB_ACCESS");
    public static final Type COMMAND_LINE_TOOL = new Type("COMMAND_LINE_TOOL");
    public static final Type STORED_PROCEDURE = new Type("STORED_PROCEDURE");

    public static final Type SCHEDULED_TASK = new Type("SCHEDULED_TASK");
    public static final Type START_IMPERSONATION = new Type("START_IMPERSONATION");

    private Type(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static Type[] getValues()
    {
      return (Type[])getValues(Type.class);
    }

    public static Type fromExternalString(String externalString) throws IllegalArgumentException
    {
      return (Type)fromExternalString(externalString, Type.class);
    }
  }

  public static final DataType DATA_TYPE = new DataType(TrackingEvent.class);
  /**
   * Being transient and outside the attribute map, the content object is left out of default
   * serialization and is reachable only through setContent and getContent.
   */
  private transient Content _content;

  public TrackingEvent()
  {
    this._bbAttributes.setId("id", Id.UNSET_ID);
    this._bbAttributes.setBbEnum("EventType", null);
    this._bbAttributes.setString("EventData", null);
    this._bbAttributes.setId("UserId", Id.UNSET_ID);
    this._bbAttributes.setId("CourseId", Id.UNSET_ID);
    this._bbAttributes.setId("ContentId", Id.UNSET_ID);
    this._bbAttributes.setId("ForumId", Id.UNSET_ID);
    this._bbAttributes.setId("GroupId", Id.UNSET_ID);
    this._bbAttributes.setString("InternalHandle", null);
    // Events default to SUCCESS, stored as the integer 1 through getIntegerValue.
    this._bbAttributes.setInteger("Status", Status.getIntegerValue(Status.SUCCESS));
    // Session 0 and the unset ids are the defaults until the caller fills them in.
    this._bbAttributes.setLong("SessionId", 0L);
    this._bbAttributes.setCalendar("TimeStamp", null);
  }

  public void clearTransient()
  {
    // Drops only the transient content reference; attribute values, including ContentId, are left
    // as they are.
    this._content = null;
  }

  public Type getType()
  {
    return (Type)this._bbAttributes.getBbEnum("EventType");
  }

  public void setType(Type eType)
  {
    this._bbAttributes.setBbEnum("EventType", eType);
  }

  public String getData()
  {
    return this._bbAttributes.getSafeString("EventData");
  }

  public void setData(String strData)
  {
    // The value passes through StringUtil.truncate with a length limit of 255 before being stored,
    // so getData may return a shorter string than was set.
    this._bbAttributes.setString("EventData", StringUtil.truncate(strData, 255));
  }

  public Id getUserId()
  {
    return this._bbAttributes.getSafeId("UserId");
  }

  public void setUserId(Id iUserId)
  {
    this._bbAttributes.setId("UserId", iUserId);
  }

  public Id getCourseId()
  {
    return this._bbAttributes.getSafeId("CourseId");
  }

  public void setCourseId(Id iCourseId)
  {
    this._bbAttributes.setId("CourseId", iCourseId);
  }

  public Id getContentId()
  {
    return this._bbAttributes.getSafeId("ContentId");
  }

  public void setContentId(Id iContentId)
  {
    this._bbAttributes.setId("ContentId", iContentId);
  }

  public Content getContent()
  {
    return this._content;
  }

  public void setContent(Content content)
  {
    this._content = content;
  }

  public Id getForumId()
  {
    return this._bbAttributes.getSafeId("ForumId");
  }

  public void setForumId(Id iForumId)
  {
    this._bbAttributes.setId("ForumId", iForumId);
  }

  public Id getGroupId()
  {
    return this._bbAttributes.getSafeId("GroupId");
  }

  public void setGroupId(Id iGroupId)
  {
    this._bbAttributes.setId("GroupId", iGroupId);
  }

  public String getInternalHandle()
  {
    return this._bbAttributes.getSafeString("InternalHandle");
  }

  public void setInternalHandle(String strHandle)
  {
    this._bbAttributes.setString("InternalHandle", strHandle);
  }

  public Status getStatus()
  {
    // Throws if the stored integer is neither 1 nor 0, because getStatus accepts no other value.
    return Status.getStatus(this._bbAttributes.getSafeInteger("Status"));
  }

  public void setStatus(Status status)
  {
    this._bbAttributes.setInteger("Status", Status.getIntegerValue(status));
  }

  /**
   * Session ids are stored as a long, and the constructor's default is 0.
   */
  public long getSessionId() {
    return this._bbAttributes.getSafeLong("SessionId");
  }

  public void setSessionId(long sessionId) {
    this._bbAttributes.setLong("SessionId", sessionId);
  }

  public Calendar getTimestamp()
  {
    // Unlike the id and string getters, this reads with getCalendar rather than a getSafe variant,
    // and the constructor leaves the value null.
    return this._bbAttributes.getCalendar("TimeStamp");
  }

  public void setTimestamp(Calendar timestamp)
  {
    this._bbAttributes.setCalendar("TimeStamp", timestamp);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
