package blackboard.platform.nautilus;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.util.StringUtil;

import java.util.Calendar;

import org.apache.commons.lang.ObjectUtils;

/**
 * CA item class that holds date and evaluation information used to identify performable data.
 */
public class SimpleNotificationItem
{
  // dates
  private Calendar _startDate;
  private Calendar _endDate;
  private Calendar _dueDate;

  // identifiers for the event
  private Id _ownId;
  private Id _contentId;
  private Id _gradableItemId;
  private Id _attemptId;
  private Id _courseId;
  private Id _groupAttemptId;
  private Id _courseMembershipId;

  // other descriptors for the event
  private String _title;
  private String _outcomeDefinitionCategory;
  private boolean _isGroupContent;

  /**
   * @return date item was due / should be done by
   */
  public Calendar getDueDate()
  {
    return _dueDate;
  }

  /**
   * @param dueDate date item was due / should be done by
   */
  public void setDueDate(Calendar dueDate)
  {
    _dueDate = dueDate;
  }

  /**
   * @return the end date for this item
   */
  public Calendar getEndDate()
  {
    return _endDate;
  }

  /**
   * @param endDate the end date for this item
   */
  public void setEndDate(Calendar endDate)
  {
    _endDate = endDate;
  }

  /**
   * @return the start date for this item
   */
  public Calendar getStartDate()
  {
    return _startDate;
  }

  /**
   * @param startDate the start date for this item
   */
  public void setStartDate(Calendar startDate)
  {
    _startDate = startDate;
  }

  /**
   * @return get title of item
   */
  public String getTitle()
  {
    return _title;
  }

  /**
   * @param title set title of item
   */
  public void setTitle(String title)
  {
    _title = title;
  }

  /**
   * @return Id of this item
   */
  public Id getOwnId()
  {
    return _ownId;
  }

  /**
   * @param id Id to use to reference this item
   */
  public void setOwnId(Id id)
  {
    _ownId = id;
  }

  /**
   * Attempt, group attempt and course membership Ids are left out here and from isEqual, so items
   * differing only in those compare equal.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + (_dueDate == null ? 0 : _dueDate.hashCode());
    result = prime * result + (_startDate == null ? 0 : _startDate.hashCode());
    result = prime * result + (_endDate == null ? 0 : _endDate.hashCode());
    result = prime * result + (_ownId == null ? 0 : _ownId.hashCode());
    result = prime * result + (_contentId == null ? 0 : _contentId.hashCode());
    result = prime * result + (_courseId == null ? 0 : _courseId.hashCode());
    result = prime * result + (_gradableItemId == null ? 0 : _gradableItemId.hashCode());
    result = prime * result + (_title == null ? 0 : _title.hashCode());
    result = prime * result + (_outcomeDefinitionCategory == null ? 0 : _outcomeDefinitionCategory.hashCode());
    result = prime * result + (_isGroupContent ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(Object o)
  {
    // instanceof, unlike an exact class check, lets a subclass instance equal a base instance.
    if (o instanceof SimpleNotificationItem)
      return isEqual((SimpleNotificationItem) o);
    else
      return false;
  }

  /**
   * @param otherItem SimpleNotificationItem to compare
   * @return if the objects are equal
   */
  private boolean isEqual(SimpleNotificationItem otherItem)
  {
    return ObjectUtils.equals(_dueDate, otherItem._dueDate) && ObjectUtils.equals(_startDate, otherItem._startDate)
        && ObjectUtils.equals(_endDate, otherItem._endDate) && ObjectUtils.equals(_ownId, otherItem._ownId)
        && ObjectUtils.equals(_contentId, otherItem._contentId) && ObjectUtils.equals(_courseId, otherItem._courseId)
        && ObjectUtils.equals(_gradableItemId, otherItem._gradableItemId)
        && StringUtil.isEqual(_title, otherItem._title)
        && StringUtil.isEqual(_outcomeDefinitionCategory, otherItem._outcomeDefinitionCategory)
        && _isGroupContent == otherItem._isGroupContent;
  }

  /**
   * @return the contentId
   */
  public Id getContentId()
  {
    return _contentId;
  }

  /**
   * @param contentId the contentId to set
   */
  public void setContentId(Id contentId)
  {
    // Accepts only a set Id whose data type is Content; null or any other type throws, and the old
    // value is kept.
    if (contentId != null && contentId.getIsSet() && contentId.getDataType().equals(Content.DATA_TYPE))
    {
      _contentId = contentId;
    }
    else
    {
      throw new IllegalArgumentException("Failed to set Content id for SimpleNotificationItem due to invalid data type.");
    }
  }

  /**
   * @return whether this item is group content
   */
  public boolean getIsGroupContent()
  {
    return _isGroupContent;
  }

  /**
   * @param isGroupContent whether this item is group content
   */
  public void setIsGroupContent(boolean isGroupContent)
  {
    _isGroupContent = isGroupContent;
  }

  /**
   * @return the _gradableItemId
   */
  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  /**
   * @param gradableItemId the gradableItemId to set
   */
  public void setGradableItemId(Id gradableItemId)
  {
    // Requires a valid primary-key Id of the GradableItem type, otherwise it throws
    // IllegalArgumentException.
    if (Id.isValidPkId(gradableItemId) && GradableItem.DATA_TYPE.equals(gradableItemId.getDataType()))
    {
      _gradableItemId = gradableItemId;
    }
    else
    {
      throw new IllegalArgumentException(
          "Failed to set GradableItem id for SimpleNotificationItem due to invalid data type.");
    }
  }

  /**
   * @return the Course Id associated with this item, if passed.  Return invalid/unset if unknown.
   */
  public Id getCourseId()
  {
    return _courseId;
  }

  /**
   * Unlike the content and gradable item setters, the course, attempt, group attempt and
   * membership setters accept any value, including null.
   */
  public void setCourseId(Id id)
  {
    _courseId = id;
  }

  /**
   * @return the Attempt Id associated with this item, if passed.  Return invalid/unset if unknown.
   */
  public Id getAttemptId()
  {
    return _attemptId;
  }

  public void setAttemptId(Id id)
  {
    _attemptId = id;
  }

  /**
   * @return the Group Attempt Id associated with this item, if passed.  Return invalid/unset if unknown.
   */
  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  public void setGroupAttemptId(Id id)
  {
    _groupAttemptId = id;
  }

  /**
   * @return the course membership Id associated with this item, if passed.  Return invalid/unset if unknown.
   */
  public Id getCourseMembershipId()
  {
    return _courseMembershipId;
  }

  public void setCourseMembershipId(Id id)
  {
    _courseMembershipId = id;
  }
}
