package blackboard.platform.nautilus;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Use to describe objects which may generate a notification title.
 *
 * The caller may retreive the text associated with a particular Id using {@link DiscoverableModule#getSourceUrl}
 */
public abstract class DiscoverableItem
{
  /**
   * {@link RecipientDeletionPolicy} are used to define the ways by which the NotificationItemRecipient records belonging
   * to a NotificationItem will be deleted.
   */
  public enum RecipientDeletionPolicy
  {
    /** Do not delete any NotificationItemRecipient records from the database */
    NONE,
    /** Delete any NotificationItemRecipients whose source Id matches all of the results of getBaseSourceIdString() of the new NotificationItem */
    REPLACE_RELATED,
    /** Fetch and delete all NotificationItemRecipients matching the NotificationItem Id. */
    REPLACE_ALL
  }

  /**
   * {@link RoleModifyPolicy} are used to define how to add or delete recipient roles from the selective recipients list of the
   * notification.
   */
  public enum RoleModifyPolicy
  {
    /** Do not add or delete any roles from the list of selective recipient roles */
    NONE,
    /** Add additional recipient roles to the list of selective recipient roles */
    ADD,
    /** Delete recipient roles from the list of selective recipient roles */
    DELETE
  }

  /**
   * An empty list of recipient roles.
   */
  public static final List<CourseMembership.Role> EMPTY_ROLE_LIST = new ArrayList<CourseMembership.Role>();

  /**
   * Learners get no initial recipient status (null), while the two instructor variants below
   * differ only in starting as UNPROCESSED or NEUTER.
   */
  public static final NotificationActors defaultLearners = NotificationActors.createEntitlement(NautilusEntitlement.ENTITLEMENT_FOR_STUDENT_ROLE.getEntitlement(),
      null);
  public static final NotificationActors defaultInstructors = NotificationActors.createEntitlement(NautilusEntitlement.ENTITLEMENT_FOR_INSTRUCTOR_ROLE.getEntitlement(),
      NotificationItemRecipient.Status.UNPROCESSED);
  public static final NotificationActors defaultInstructorsNeuter = NotificationActors.createEntitlement(NautilusEntitlement.ENTITLEMENT_FOR_INSTRUCTOR_ROLE.getEntitlement(),
      NotificationItemRecipient.Status.NEUTER);

  /** The identifier for the context in which this item was discovered. */
  protected Id _courseId;

  /** The identifier for the course content this item refers to. */
  protected Id _contentId;

  /** The identifier for the user this item refers to. */
  protected Id _originatorUserId;

  /** The identifier for the source container of this item. */
  protected SourceId _sourceId;

  /** The title of the item */
  protected String _title;

  /** The date and time this object was generated */
  protected Calendar _dateAdded;

  /** The database identfier */
  protected Id _notificationId;

  /** If the item can be replaced by another notification item which has the same source id */
  protected boolean _canReplace = true;

  /** Should this notification be marked as "important" */
  protected boolean _important = false;

  /** Whether to add any actors by default */
  protected boolean _addActors = true;

  /** Whether to ignore settings at posting time */
  protected boolean _overrideSettings = false;

  /**
   * Create a discoverable item where data will be provided using set methods.
   *
   * @param sourceId The identifier for the source container of this item.
   */
  public DiscoverableItem(SourceId sourceId)
  {
    // Only the source is set here; the course, title and originator stay null until their setters
    // are called, because this constructor checks nothing.
    _sourceId = sourceId;
  }

  /**
   * Create a discoverable item.
   *
   * @param courseId The identifier for the context in which this item was discovered.
   * @param title The title of this item to be reported to users.
   * @param sourceId The identifier for the source container of this item.
   * @param originatorUserId The identifier for the user where this item refers to.
   * @param contentId The identifier for the course content where this item refers to.
   */
  public DiscoverableItem(Id courseId, String title, SourceId sourceId, Id originatorUserId, Id contentId,
      boolean important)
  {
    // The course and originator must be valid Ids and the title non-empty; content Id is not
    // checked and may be null.
    NautilusToolbox.assertParam(Id.isValid(courseId), "courseId", null);
    // The failure names "sourceId" even though the condition tests the title, so an error raised
    // here reports the wrong parameter.
    NautilusToolbox.assertParam(StringUtil.notEmpty(title), "sourceId", "Must not be null");
    NautilusToolbox.assertParam(Id.isValid(originatorUserId), "originatorUserId", null);
    // The source Id is checked after the title, so an empty title fails first even when the source
    // is also null.
    NautilusToolbox.assertNotNull(sourceId, "sourceId");

    _courseId = courseId;
    _title = title;
    _sourceId = sourceId;
    _originatorUserId = originatorUserId;
    _contentId = contentId;
    _important = important;
  }

  /**
   * Create a discoverable item from a NotificationItem.
   *
   * @param item The NotificationItem to create the DiscoverableItem from.
   */
  public DiscoverableItem(NotificationItem item)
  {
    NautilusToolbox.assertNotNull(item, "notificationItem");

    // The database Id and date added come only from a stored item; the other constructors leave
    // both null.
    _notificationId = item.getId();
    _dateAdded = item.getDateAdded();
    _courseId = item.getCourseId();
    _title = item.getTitle();
    _sourceId = item.getSourceIdentifier();
    _originatorUserId = item.getOwnerUserId();
    _contentId = item.getCourseContentId();
    // The important, add-actors and override-settings flags are not copied from the item and keep
    // their field defaults of false, true and false.
    _canReplace = item.getCanReplace();
  }

  /**
   * @return The context in which this item was discovered.
   */
  public Id getCourseId()
  {
    return _courseId;
  }

  /**
   * @param courseId The context in which this item was discovered.
   */
  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  /**
   * @return The id of the course content this item relates to
   */
  public Id getContentId()
  {
    return _contentId;
  }

  /**
   * @param contentId The id of the course content this item relates to
   */
  public void setContentId(Id contentId)
  {
    _contentId = contentId;
  }

  /**
   * @return The id for the user where this item refers to.
   */
  public Id getOriginatorUserId()
  {
    return _originatorUserId;
  }

  /**
   * @param originatingUserId The id for the user where this item refers to.
   */
  public void setOriginatorUserId(Id originatingUserId)
  {
    _originatorUserId = originatingUserId;
  }

  /**
   * @return The id of the source container of this item.
   */
  public SourceId getSourceId()
  {
    return _sourceId;
  }

  /**
   * @param sourceId The id of the source container of this item.
   */
  public void setSourceId(SourceId sourceId)
  {
    _sourceId = sourceId;
  }

  /**
   * Get the sourceId from the SourceId object
   * 
   * @return The value of source id, or null if the Source Id object is null
   *         This is a convenience method.
   */
  public String getSourceIdString()
  {
    // Returns null when no source is set, rather than throwing.
    String id = null;
    if (_sourceId != null)
      id = _sourceId.getSourceIdString();
    return id;
  }

  /**
   * Get the sourceType from the SourceId object
   * 
   * @return The value of source type, or null if the Source Id object is null
   *         This is a convenience method.
   */
  public String getSourceType()
  {
    String dataType = null;
    if (_sourceId != null)
      dataType = _sourceId.getSourceType();
    return dataType;
  }

  /**
   * Get the eventType from the SourceId object
   * 
   * @return The value of event type, or null if the Source Id object is null
   *         This is a convenience method.
   */
  public String getEventType()
  {
    String eventType = null;
    if (_sourceId != null)
      eventType = _sourceId.getEventType();

    return eventType;
  }

  /**
   * @return The title of this item to be reported to users.
   */
  public String getTitle()
  {
    return _title;
  }

  /**
   * @param title The value of this item to be reported to the user.
   */
  public void setTitle(String title)
  {
    _title = title;
  }

  /**
   * @return The date when this object was created and should be displayed to the user.
   */
  public Calendar getDateAdded()
  {
    return _dateAdded;
  }

  /**
   * @param added The date when this object was created and should be displayed to the user.
   */
  public void setDateAdded(Calendar added)
  {
    _dateAdded = added;
  }

  /**
   * @return The unique identfier for the DiscoverableItem, if it was created from a NotificationItem.
   */
  public Id getNotificationId()
  {
    return _notificationId;
  }

  /**
   * @param id The unique identifier for the DiscoverableItem, when it was created from a NotificationItem.
   */
  public void setNotificationId(Id id)
  {
    _notificationId = id;
  }

  /**
   * @return If the item can be replaced by another notification item which has the same source id
   */
  public boolean getCanReplace()
  {
    return _canReplace;
  }

  /**
   * @param replace The boolean to say if the item can be replaced.
   */
  public void setCanReplace(boolean replace)
  {
    _canReplace = replace;
  }

  /**
   * @return If the item has been marked as "important"
   */
  public boolean isImportant()
  {
    return _important;
  }

  /**
   * @param important If the item has been marked as "important"
   */
  public void setImportant(boolean important)
  {
    _important = important;
  }

  /**
   * @return Whether to add any actors by default
   */
  public boolean getAddActors()
  {
    return _addActors;
  }

  /**
   * @param actors Whether to add any actors by default
   */
  public void setAddActors(boolean actors)
  {
    _addActors = actors;
  }

  /**
   * @return Whether to ignore settings at posting time
   */
  public boolean getOverrideSettings()
  {
    return _overrideSettings;
  }

  /**
   * @param settings Whether to ignore settings at posting time
   */
  public void setOverrideSettings(boolean settings)
  {
    _overrideSettings = settings;
  }

  /**
   * Must use the same fields as equals; every field takes part, including the database Id and date
   * added, so a stored and an unsaved copy of one item never match.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // The values 1231 and 1237 are the ones Boolean.hashCode uses for true and false.
    result = prime * result + (_canReplace ? 1231 : 1237);
    result = prime * result + (_contentId == null ? 0 : _contentId.hashCode());
    result = prime * result + (_courseId == null ? 0 : _courseId.hashCode());
    result = prime * result + (_dateAdded == null ? 0 : _dateAdded.hashCode());
    result = prime * result + (_important ? 1231 : 1237);
    result = prime * result + (_addActors ? 1231 : 1237);
    result = prime * result + (_overrideSettings ? 1231 : 1237);
    result = prime * result + (_notificationId == null ? 0 : _notificationId.hashCode());
    result = prime * result + (_originatorUserId == null ? 0 : _originatorUserId.hashCode());
    result = prime * result + (_sourceId == null ? 0 : _sourceId.hashCode());
    result = prime * result + (_title == null ? 0 : _title.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class match, so instances of two different subclasses are never equal even when all
    // fields agree.
    if (getClass() != obj.getClass())
      return false;
    DiscoverableItem other = (DiscoverableItem) obj;
    // Field order differs from hashCode, but the field set is the same, which is all the
    // equals/hashCode contract needs.
    if (_canReplace != other._canReplace)
      return false;
    if (_contentId == null)
    {
      if (other._contentId != null)
        return false;
    }
    else if (!_contentId.equals(other._contentId))
      return false;
    if (_courseId == null)
    {
      if (other._courseId != null)
        return false;
    }
    else if (!_courseId.equals(other._courseId))
      return false;
    if (_dateAdded == null)
    {
      if (other._dateAdded != null)
        return false;
    }
    else if (!_dateAdded.equals(other._dateAdded))
      return false;
    if (_important != other._important)
      return false;
    if (_notificationId == null)
    {
      if (other._notificationId != null)
        return false;
    }
    else if (!_notificationId.equals(other._notificationId))
      return false;
    if (_originatorUserId == null)
    {
      if (other._originatorUserId != null)
        return false;
    }
    else if (!_originatorUserId.equals(other._originatorUserId))
      return false;
    if (_sourceId == null)
    {
      if (other._sourceId != null)
        return false;
    }
    else if (!_sourceId.equals(other._sourceId))
      return false;
    if (_title == null)
    {
      if (other._title != null)
        return false;
    }
    else if (!_title.equals(other._title))
      return false;
    if (_addActors != other._addActors)
      return false;
    if (_overrideSettings != other._overrideSettings)
      return false;
    return true;
  }

}
