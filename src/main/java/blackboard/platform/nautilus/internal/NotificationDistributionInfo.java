/*
 * Holds the details needed to send out one notification item. The first constructor copies source
 * type, event type, parent, source, title, course and content ids from a NotificationItem and
 * marks the owner anonymous when it has no owner user id. The other constructors set only the
 * fields they take. All remaining fields start null and are filled through setters, mostly with
 * text already formatted for display, such as dates, names and item counts.
 */
package blackboard.platform.nautilus.internal;

import blackboard.data.course.Course;
import blackboard.persist.Id;

import java.io.Serializable;

/**
 * This is a pojo that can hold any data required to distribute a notification item.
 *
 */
public class NotificationDistributionInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * The item must not be null, since it is dereferenced at once. The listed fields are copied a
   * single time, so later changes to the item do not update them, while getItem returns the item
   * itself.
   */
  public NotificationDistributionInfo(NotificationItem item)
  {
    _item = item;
    _sourceType = item.getSourceType();
    _eventType = item.getEventType();
    _parentId = item.getParentId();
    _sourceId = item.getSourceId();
    _title = item.getTitle();
    _courseId = item.getCourseId();
    _contentId = item.getCourseContentId();
    
    // This is the only place the anonymous flag is set. There is no setter, so infos built by the
    // other constructors always report a named owner.
    if (item.getOwnerUserId() == null)
    {
      _anonymousOwner = true;
    }
  }

  /**
   * Leaves the item, title and course and content ids null. getItem therefore returns null for
   * infos built this way.
   */
  public NotificationDistributionInfo(String sourceType, String eventType, String parentId, String sourceId)
  {
    this._sourceType = sourceType;
    this._eventType = eventType;
    this._parentId = parentId;
    this._sourceId = sourceId;
  }

  /**
   * Parent and source ids stay null until setParentId or setSourceId is called.
   */
  public NotificationDistributionInfo(String sourceType, String eventType)
  {
    this._sourceType = sourceType;
    this._eventType = eventType;
  }

  /**
   * Every field stays null, and the anonymous flag stays false, until setters are called. Source
   * and event type have no setters, so they remain null for good.
   */
  public NotificationDistributionInfo()
  {
  }

  public NotificationItem getItem()
  {
    return _item;
  }

  public void setItem(NotificationItem notificationItem)
  {
    this._item = notificationItem;
  }


  public void setTitle(String title)
  {
    this._title = title;
  }

  public void setCourseName(String course_name)
  {
    this._courseName = course_name;
  }

  public void setCourseDescription(String course_description)
  {
    this._courseDescription = course_description;
  }


  public void setOwner(String owner)
  {
    this._owner = owner;
  }

  /**
   * Start, end and due dates are kept as strings rather than dates, so whatever format the caller
   * passes is what getters return.
   */
  public void setStartDate(String start_date)
  {
    this._startDate = start_date;
  }

  public void setEndDate(String end_date)
  {
    this._endDate = end_date;
  }

  public void setDueDate(String due_date)
  {
    this._dueDate = due_date;
  }

  public void setSendersNames(String senders_names)
  {
    this._sendersNames = senders_names;
  }


  /**
   * The count is stored as a string, so it is not checked as a number and can hold any text.
   */
  public void setItemCount(String itemCount)
  {
    this._itemCount = itemCount;
  }

  public String getItemCount()
  {
    return this._itemCount;
  }

  public String getTitle()
  {
    return this._title;
  }

  public String getCourseName()
  {
    return this._courseName;
  }

  public String getCourseDescription()
  {
    return this._courseDescription;
  }

  public String getOwner()
  {
    return this._owner;
  }

  public String getStartDate()
  {
    return this._startDate;
  }

  public String getEndDate()
  {
    return this._endDate;
  }

  public String getDueDate()
  {
    return this._dueDate;
  }
  public String getSendersNames()
  {
    return this._sendersNames;
  }

  /**
   * Event and source type have no setters. They can only come from a constructor.
   */
  public String getEventType()
  {
    return _eventType;
  }


  public String getSourceType()
  {
    return _sourceType;
  }

  /**
   * getGroupId
   *
   * @return
   */
  public Id getGroupId()
  {
    return _groupId;
  }

  /**
   * setGroupId
   *
   * @param groupId
   */
  public void setGroupId(Id groupId)
  {
    this._groupId = groupId;
  }

  /**
   * getGroupName
   *
   * @return
   */
  public String getGroupName()
  {
    return _groupName;
  }

  /**
   * setGroupName
   *
   * @param groupName
   */
  public void setGroupName(String groupName)
  {
    this._groupName = groupName;
  }

  /**
   * Returns the content Id
   *
   * @return
   */
  public Id getContentId()
  {
    return _contentId;
  }

  public void setContentId(Id id)
  {
    this._contentId = id;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id id)
  {
    this._courseId = id;
  }

  public String getParentId()
  {
    return _parentId;
  }

  public void setParentId(String id)
  {
    this._parentId = id;
  }

  public String getSourceId()
  {
    return _sourceId;
  }

  public void setSourceId(String id)
  {
    this._sourceId = id;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    this._userId = userId;
  }

  public Course.ServiceLevel getCourseServiceLevel()
  {
    return _courseServiceLevel;
  }

  public void setCourseServiceLevel(Course.ServiceLevel serviceLevel)
  {
    this._courseServiceLevel = serviceLevel;
  }

  public void setCourseIdentifier(String identifier)
  {
    this._courseIdentifier = identifier;
  }

  public String getCourseIdentifier()
  {
    return this._courseIdentifier;
  }

  /**
   * @return true if the item this info was built from has an anonymous owner
   */
  public boolean isAnonymousOwner()
  {
    return _anonymousOwner;
  }

  private NotificationItem _item;
  private String _title;
  private String _courseName;
  private String _courseIdentifier;
  private String _courseDescription;
  private Course.ServiceLevel _courseServiceLevel;
  private String _owner;
  private String _startDate;
  private String _endDate;
  private String _dueDate;
  private String _sendersNames;
  private Id _userId;
  private Id _contentId;
  private Id _courseId;
  private String _sourceType;
  private String _parentId;
  private String _sourceId;
  private String _eventType;
  private Id _groupId;
  private String _groupName;
  private String _itemCount;
  /**
   * Defaults to false. Only the item-based constructor can set it true, when the item's owner user
   * id is null.
   */
  private boolean _anonymousOwner = false;
}
