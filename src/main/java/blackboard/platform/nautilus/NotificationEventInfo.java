/*
 * Holds the fields that identify a notification event. Parent id, course, course content, source
 * type and event type are fixed at construction, while the source id starts as null and is
 * assigned later through setSourceId. Equality and hashing cover all six fields. Because the hash
 * includes the source id, calling setSourceId after an instance is stored in a hash-based
 * collection changes its hash.
 */
package blackboard.platform.nautilus;

import blackboard.persist.Id;
import blackboard.util.StringUtil;

import org.apache.commons.lang.ObjectUtils;

public class NotificationEventInfo
{
  private final String _parentId;
  private final Id _courseId;
  private final Id _courseContentId;
  private final String _sourceType;
  private final String _eventType;

  private String _sourceId; // set separately from the constructor

  public NotificationEventInfo(String parentId, Id courseId, Id courseContentId, String sourceType, String eventType)
  {
    _parentId = parentId;
    _courseId = courseId;
    _courseContentId = courseContentId;
    _sourceType = sourceType;
    _eventType = eventType;
  }

  public String getParentId()
  {
    return _parentId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public Id getCourseContentId()
  {
    return _courseContentId;
  }

  public String getSourceType()
  {
    return _sourceType;
  }

  public String getEventType()
  {
    return _eventType;
  }

  public String getSourceId()
  {
    return _sourceId;
  }

  public void setSourceId(String id)
  {
    _sourceId = id;
  }

  @Override
  public int hashCode()
  {
    // Each field mixes into a running value as result = 31 * result + fieldHash. With every field
    // null or empty, the result is 31^6 = 887503681.
    final int prime = 31;
    int result = 1;
    result = prime * result + (_courseContentId == null ? 0 : _courseContentId.hashCode());
    result = prime * result + (_courseId == null ? 0 : _courseId.hashCode());
    // A string that StringUtil.isEmpty reports as empty contributes 0, the same as a null Id
    // above.
    result = prime * result + (StringUtil.isEmpty(_eventType) ? 0 : _eventType.hashCode());
    result = prime * result + (StringUtil.isEmpty(_parentId) ? 0 : _parentId.hashCode());
    result = prime * result + (StringUtil.isEmpty(_sourceType) ? 0 : _sourceType.hashCode());
    result = prime * result + (StringUtil.isEmpty(_sourceId) ? 0 : _sourceId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    NotificationEventInfo other = (NotificationEventInfo) obj;

    // ObjectUtils.equals counts two nulls as equal, so two unset Ids match. The string fields are
    // compared through StringUtil.isEqual, and the first mismatch ends the chain.
    boolean isEqual = ObjectUtils.equals(_courseContentId, other._courseContentId)
        && ObjectUtils.equals(_courseId, other._courseId) && StringUtil.isEqual(_eventType, other._eventType)
        && StringUtil.isEqual(_parentId, other._parentId) && StringUtil.isEqual(_sourceType, other._sourceType)
        && StringUtil.isEqual(_sourceId, other._sourceId);

    return isEqual;
  }
}
