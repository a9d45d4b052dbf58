/*
 * Holds one notification item stored in eud_item. It records where the notification came from
 * (parent id, source id, source type, event type), the course, content and owner it concerns, its
 * dates and type, its flags, and the default statuses for recipients and sender. The source fields
 * are filled together from a SourceId, or one at a time through the setSourceId overloads, which
 * build the delimited string with BaseSourceId. getSourceIdentifier rebuilds a SourceId from the
 * four stored strings. equals compares dates through NautilusToolbox.compareDates and nearly every
 * other field directly.
 */
package blackboard.platform.nautilus.internal;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.util.StringUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang.ObjectUtils;

@Table("eud_item")
public class NotificationItem extends AbstractIdentifiable implements Serializable
{

  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(NotificationItem.class);

  /**
   * Stored as a string, the same way as _sourceId. getParentPk1ExternalString derives its result
   * from this value.
   */
  @Column(value = "parent_id", def = "parentId", multiByte = true)
  private String _parentId;

  @Column(value = "start_date", def = "startDate")
  private Calendar _startDate;

  @Column(value = "end_date", def = "endDate")
  private Calendar _endDate;

  /**
   * Mapped to the dtcreated column and set only by the constructor or setDateAdded.
   */
  @Column(value = "dtcreated", def = "dtcreated")
  private Calendar _dateAdded;

  @Column(value = "type", def = "type")
  private Type _type;

  @Column(value = "title", def = "title", multiByte = true)
  private String _title;

  @Column(value = "owner_pk1", def = "ownerUserId")
  @RefersTo(User.class)
  private Id _ownerUserId;

  @Column(value = "crs_contents_pk1", def = "courseContentId")
  @RefersTo(Content.class)
  private Id _courseContentId;

  @Column(value = "parent_content_pk1", def = "parentContentId")
  @RefersTo(Content.class)
  private Id _parentContentId;

  @Column(value = "crsmain_pk1", def = "courseId")
  @RefersTo(Course.class)
  private Id _courseId;

  /**
   * Holds the delimited id-and-data-type string built by BaseSourceId.getIdAndDataType, or a
   * caller-supplied string already in that form.
   */
  @Column(value = "source_id", def = "sourceId", multiByte = true)
  private String _sourceId;

  @Column(value = "source_type", def = "sourceType")
  private String _sourceType;

  @Column(value = "event_type", def = "eventType", multiByte = true)
  private String _eventType;

  @Column(value = "due_date", def = "dueDate")
  private Calendar _dueDate;

  /**
   * New items start with data pending and replaceable set, and important unset. The persisted
   * defaults follow these initial values unless a setter changes them.
   */
  @Column(value = "data_pending_ind", def = "data_pending_ind")
  private boolean _dataPending = true;

  @Column(value = "can_replace_ind", def = "can_replace_ind")
  private boolean _canReplace = true;

  @Column(value = "important_ind", def = "important_ind")
  private boolean _important = false;

  @Column(value = "override_setting_ind", def = "overrideSettings")
  private boolean _overrideSettings = false;

  /**
   * Both default statuses start as UNPROCESSED until a setter overrides them.
   */
  @Column(value = "default_receiver_status", def = "defaultReceiverStatus")
  private NotificationItemRecipient.Status _defaultReceiverStatus = NotificationItemRecipient.Status.UNPROCESSED;

  @Column(value = "default_sender_status", def = "defaultSenderStatus")
  private NotificationItemRecipient.Status _defaultSenderStatus = NotificationItemRecipient.Status.UNPROCESSED;

  /**
   * The annotation maps "S" and "A" to the constants in declaration order, matching each
   * constant's mapping key.
   */
  @EnumValueMapping(values =
  { "S", "A" })
  public static enum Type
  {
    SCHEDULED("S"),
    AVAILABLE("A");

    private String _mappingKey;

    private Type(final String mappingKey)
    {
      _mappingKey = mappingKey;
    }

    public String getMappingKey()
    {
      return _mappingKey;
    }

    // Exact, case-sensitive match on the code. An empty, null or unknown key returns null.
    public static Type getTypeByKey(String key)
    {
      Type result = null;
      if (StringUtil.notEmpty(key))
      {
        for (Type type : Type.values())
        {
          if (type.getMappingKey().equals(key))
          {
            result = type;
            break;
          }
        }
      }
      return result;
    }

  }

  /**
   * Converts a stored code to the constant's name. For example, "S" gives "SCHEDULED", and an
   * unknown or empty key gives null.
   */
  public static String getTypeNameByKey(final String key)
  {
    String name = null;
    final Type type = Type.getTypeByKey(key);
    if (type != null)
    {
      name = type.name();
    }
    return name;
  }

  /**
   * Codes "N" and "R" map in order to NONE and ROLES.
   */
  @EnumValueMapping(values =
  { "N", "R" })
  public static enum RecipientSource
  {
    NONE, ROLES
  }

  /**
   * sourceIdentifier is dereferenced, so it must not be null. All four source strings, including
   * the parent id, are copied from it. The start, end and due dates and the type are left null.
   */
  public NotificationItem(final Id courseId, final String title, final Id ownerUserId, final SourceId sourceIdentifier, final Id courseContentId,
      Calendar dateAdded, final boolean important)
  {
    this._parentId = sourceIdentifier.getParentIdString();
    this._sourceId = sourceIdentifier.getSourceIdString();
    this._sourceType = sourceIdentifier.getSourceType();
    this._eventType = sourceIdentifier.getEventType();
    this._courseId = courseId;
    this._title = title;
    this._ownerUserId = ownerUserId;
    this._courseContentId = courseContentId;
    this._dateAdded = dateAdded;
    this._important = important;
  }

  /**
   * Builds a partial item from an id, title, type and end date. Null is accepted for the end date.
   */
  public NotificationItem(final Id id, final String title, final Type type, final Date endDate)
  {
    setId(id);
    this._title = title;
    this._type = type;
    setEndDate(endDate);
  }

  public NotificationItem()
  {
  }

  /**
   * Copies the source id, source type and event type but leaves _parentId unchanged. Use
   * setParentId to update the parent.
   */
  public void setSourceIdentifier(final SourceId identifier)
  {
    this._sourceId = identifier.getSourceIdString();
    this._sourceType = identifier.getSourceType();
    this._eventType = identifier.getEventType();
  }

  public void setDateAdded(final Calendar calendar)
  {
    this._dateAdded = calendar;
  }

  public void setStartDate(final Calendar startDate)
  {
    this._startDate = startDate;
  }

  public void setEndDate(final Calendar endDate)
  {
    this._endDate = endDate;
  }

  /**
   * Converts through getCalendarDate, so a null Date clears the end date.
   */
  public void setEndDate(final Date endDate)
  {
    this._endDate = getCalendarDate(endDate);
  }

  /**
   * Returns null for null input. Otherwise it returns a new GregorianCalendar in the default time
   * zone, set to the same instant.
   */
  private Calendar getCalendarDate(final Date date)
  {
    Calendar calendarDate = null;
    if (date != null)
    {
      calendarDate = new GregorianCalendar();
      calendarDate.setTime(date);
    }
    return calendarDate;
  }

  public void setType(Type type)
  {
    this._type = type;
  }

  /**
   * Each call builds a new SourceId from the stored strings. Changing the returned object does not
   * update this item.
   */
  public SourceId getSourceIdentifier()
  {
    return new SourceId(_parentId, _sourceId, _sourceType, _eventType);
  }

  public void setTitle(final String title)
  {
    this._title = title;
  }

  public void setCourseId(final Id courseId)
  {
    this._courseId = courseId;
  }

  public void setOwnerUserId(final Id ownerUserId)
  {
    _ownerUserId = ownerUserId;
  }

  /**
   * A null or unset id is ignored and the previous source id is kept. A set id is stored in
   * BaseSourceId's combined id-and-type form.
   */
  public void setSourceId(final Id sourceId)
  {
    if (sourceId != null && sourceId.isSet())
    {
      _sourceId = BaseSourceId.getIdAndDataType(sourceId);
    }
  }

  /**
   * Writes only when both a non-empty id string and a data type are given. Otherwise the old value
   * stays.
   */
  public void setSourceId(final String sourceId, final DataType dataType)
  {
    if (StringUtil.notEmpty(sourceId) && dataType != null)
    {
      _sourceId = BaseSourceId.getIdAndDataType(sourceId, dataType);
    }
  }

  /**
   * Stores the string as given, assuming it is already delimited. An empty or null string is
   * ignored.
   */
  public void setSourceId(final String delimitedSourceData)
  {
    if (StringUtil.notEmpty(delimitedSourceData))
    {
      _sourceId = delimitedSourceData;
    }
  }

  public void setSourceType(final String sourceType)
  {
    this._sourceType = sourceType;
  }

  public Calendar getStartDate()
  {
    return _startDate;
  }

  public Calendar getDateAdded()
  {
    return _dateAdded;
  }

  public Type getType()
  {
    return _type;
  }

  public Calendar getEndDate()
  {
    return _endDate;
  }

  public String getTitle()
  {
    return _title;
  }

  public Id getOwnerUserId()
  {
    return _ownerUserId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public String getSourceId()
  {
    return _sourceId;
  }

  /**
   * Extracts the external primary-key string from the stored delimited source id.
   */
  public String getSourcePk1ExternalString()
  {
    return BaseSourceId.getPk1ExternalString(_sourceId);
  }

  public String getParentPk1ExternalString()
  {
    return BaseSourceId.getPk1ExternalString(_parentId);
  }

  public String getSourceType()
  {
    return _sourceType;
  }

  public Calendar getDueDate()
  {
    return _dueDate;
  }

  public void setDueDate(final Calendar dueDate)
  {
    this._dueDate = dueDate;
  }

  public String getEventType()
  {
    return _eventType;
  }

  public void setEventType(final String eventType)
  {
    this._eventType = eventType;

  }

  /**
   * Returns the same field as getDataPending. The two accessors are interchangeable.
   */
  public boolean isDataPending()
  {
    return _dataPending;
  }

  public void setDataPending(boolean dataPending)
  {
    this._dataPending = dataPending;
  }

  public boolean getDataPending()
  {
    return _dataPending;
  }

  public void setParentId(final String parentId)
  {
    this._parentId = parentId;
  }

  public String getParentId()
  {
    return _parentId;
  }

  public Id getCourseContentId()
  {
    return _courseContentId;
  }

  public void setCourseContentId(Id courseContentId)
  {
    this._courseContentId = courseContentId;
  }

  public Id getParentContentId()
  {
    return _parentContentId;
  }

  public void setParentContentId(Id parentContentId)
  {
    this._parentContentId = parentContentId;
  }

  public boolean getCanReplace()
  {
    return _canReplace;
  }

  public void setCanReplace(final boolean canReplace)
  {
    this._canReplace = canReplace;
  }

  public boolean getImportant()
  {
    return _important;
  }

  public void setImportant(boolean important)
  {
    _important = important;
  }

  public boolean getOverrideSettings()
  {
    return _overrideSettings;
  }

  public void setOverrideSettings(final boolean overrideSettings)
  {
    this._overrideSettings = overrideSettings;
  }

  public NotificationItemRecipient.Status getDefaultReceiverStatus()
  {
    return _defaultReceiverStatus;
  }

  public void setDefaultReceiverStatus(NotificationItemRecipient.Status defaultReceiverStatus)
  {
    _defaultReceiverStatus = defaultReceiverStatus;
  }

  public NotificationItemRecipient.Status getDefaultSenderStatus()
  {
    return _defaultSenderStatus;
  }

  public void setDefaultSenderStatus(NotificationItemRecipient.Status defaultSenderStatus)
  {
    _defaultSenderStatus = defaultSenderStatus;
  }

  /**
   * Dates are compared with NautilusToolbox.compareDates rather than Calendar.equals. Every other
   * stored field except _parentContentId is compared, with null-safe helpers for objects and
   * strings.
   */
  public boolean equals(Object o)
  {
    boolean result = false;

    if (this == o)
    {
      result = true;
    }
    else if (o instanceof NotificationItem)
    {
      NotificationItem item = (NotificationItem) o;

      result = (ObjectUtils.equals(this.getId(), item.getId())
          && NautilusToolbox.compareDates(this._startDate, item._startDate)
          && NautilusToolbox.compareDates(this._endDate, item._endDate)
          && NautilusToolbox.compareDates(this._dateAdded, item._dateAdded) && NautilusToolbox.compareDates(this._dueDate, item._dueDate)
          && StringUtil.isEqual(this._title, item._title) && ObjectUtils.equals(this._ownerUserId, item._ownerUserId)
          && (ObjectUtils.equals(this._courseId, item._courseId))
          && (ObjectUtils.equals(this._courseContentId, item._courseContentId)) && (StringUtil.isEqual(this._sourceId, item._sourceId))
          && StringUtil.isEqual(this._sourceType, item._sourceType) && StringUtil.isEqual(this._eventType, item._eventType)
          && (this._type == item._type) && (this._dataPending == item._dataPending)
          && (this._overrideSettings == item._overrideSettings) && (_defaultSenderStatus == item._defaultSenderStatus)
          && (_defaultReceiverStatus == item._defaultReceiverStatus) && (StringUtil.isEqual(this._parentId, item._parentId))
          && (_canReplace == item._canReplace) && (_important == item._important));
    }

    return result;
  }

  /**
   * Sums the null-safe hashes of a subset of the fields equals compares, then multiplies by 31.
   * The default statuses are not included in the sum.
   */
  public int hashCode()
  {
    int hash = ObjectUtils.hashCode(getId()) + ObjectUtils.hashCode(_startDate) + ObjectUtils.hashCode(_endDate)
        + ObjectUtils.hashCode(_dateAdded) + ObjectUtils.hashCode(_title) + ObjectUtils.hashCode(_ownerUserId)
        + ObjectUtils.hashCode(_courseId) + ObjectUtils.hashCode(_type) + ObjectUtils.hashCode(_sourceId)
        + ObjectUtils.hashCode(_sourceType) + ObjectUtils.hashCode(_eventType) + ObjectUtils.hashCode(_dueDate) + ObjectUtils.hashCode(_dataPending)
        + ObjectUtils.hashCode(_courseContentId) + ObjectUtils.hashCode(_parentId) + ObjectUtils.hashCode(_canReplace)
        + ObjectUtils.hashCode(_important) + ObjectUtils.hashCode(_overrideSettings);

    return 31 * hash;
  }
}
