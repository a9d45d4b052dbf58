package blackboard.platform.nautilus;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.util.StringUtil;

/**
 * Contains all the needed information to identify a notification source.
 */
public class SourceId extends BaseSourceId
{
  private String _eventType;

  /**
   * Creates a SourceId with the given parameters.
   * 
   * @param parentId         The parent (course/org/system) context in which the notifications will be shown.
   * @param sourceId         The specialized identifier of the source object in the application level.
   * @param sourceType       The source type in the notification source meta-data
   * @param eventType        The event type in the notification source meta-data
   * @throws IllegalArgumentException if any of the arguments are blank
   */
  public SourceId(Id parentId, Id sourceId, String sourceType, String eventType)
  {
    // The base constructor runs first, so its own argument checks fire before the event type is
    // examined.
    super(parentId, sourceId, sourceType);

    // A blank event type fails construction; every instance built here has a non-empty event type.
    if (StringUtil.notEmpty(eventType))
    {
      _eventType = eventType;
    }
    else
    {
      throw new IllegalArgumentException(
          "Failed to create SourceId due to invalid input parameters.");
    }
  }

  /**
   * Creates a SourceId with the given parameters.
   *
   * @param parentId         The pk string of the parent (course/org/system) context in which the notifications will be shown.
   * @param sourceId         The string pk of the specialized identifier of the source object in the application level.
   * @param sourceType       The source type in the notification source meta-data
   * @param eventType        The event type in the notification source meta-data
   * @throws IllegalArgumentException if any of the arguments are blank
   */
  public SourceId(String parentId, String sourceId, String sourceType, String eventType)
  {
    super(parentId, sourceId, sourceType);

    if (StringUtil.notEmpty(eventType))
    {
      _eventType = eventType;
    }
    else
    {
      throw new IllegalArgumentException(
          "Failed to create SourceId due to invalid input parameters.");
    }
  }

  /**
   * Creates a SourceId with the given parameters.
   *
   * @param parentId         The pk string of the parent (course/org/system) context in which the notifications will be shown.
   * @param sourcePk1        The string pk of the specialized identifier of the source object in the application level.
   * @param sourceDataType   The data type of the source object, combined with sourcePk1 to build the source id.
   * @param sourceType       The source type in the notification source meta-data
   * @param eventType        The event type in the notification source meta-data
   * @throws IllegalArgumentException if any of the arguments are blank
   */
  public SourceId(String parentId, String sourcePk1, String sourceDataType, String sourceType,
                  String eventType)
  {
    // The source id string is built from the pk and data type together, so both must be supplied
    // for the base checks to pass.
    super(parentId, getIdAndDataType(sourcePk1, sourceDataType),
        sourceType);

    if (StringUtil.notEmpty(eventType))
    {
      _eventType = eventType;
    }
    else
    {
      throw new IllegalArgumentException(
          "Failed to create SourceId due to invalid input parameters.");
    }
  }

  /**
   * Creates a SourceId with the given parameters.
   * 
   * @param parentId         The parent (course/org/system) context in which the notifications will be shown.
   * @param sourceId         The specialized identifier of the source object in the application level.
   * @param sourceType       The source type in the notification source meta-data
   * @param eventType        The event type in the notification source meta-data
   * @param gradableItem     The gradable item object for completion dates
   * @throws IllegalArgumentException if any of the arguments are blank or null
   */
  public SourceId(Id parentId, Id sourceId, String sourceType, String eventType,
      GradableItem gradableItem)
  {
    // The gradable item is handed to the base class; this class keeps no reference of its own.
    super(parentId, sourceId, sourceType, gradableItem);

    if (StringUtil.notEmpty(eventType))
    {
      _eventType = eventType;
    }
    else
    {
      throw new IllegalArgumentException(
          "Failed to create SourceId due to invalid input parameters.");
    }    
  }

  /**
   * @return Event Type
   */
  public String getEventType()
  {
    return this._eventType;
  }

  /**
   * Sets the event type; blank values are ignored.
   * @param eventType
   */
  public void setEventType(String eventType)
  {
    // Null or empty input leaves the current event type unchanged rather than clearing it, so the
    // constructor rule stays in force.
    if (StringUtil.notEmpty(eventType))
    {
      this._eventType = eventType;
    }
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // Prints base-class fields directly; the content id appears even though no constructor here
    // sets it.
    StringBuilder buffer = new StringBuilder();

    buffer.append(" _sourceIdString=" + _sourceIdString);
    buffer.append(" _sourceType=" + _sourceType);
    buffer.append(" _eventType=" + _eventType);
    buffer.append(" _parentIdString=" + _parentIdString);
    buffer.append(" _contentId=" + _contentId);

    return buffer.toString();
  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.nautilus.BaseSourceId#hashCode()
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    // Builds on the base hash so that two ids differing only in event type usually land in
    // different buckets, matching equals.
    int result = super.hashCode();
    result = prime * result + ((_eventType == null) ? 0 : _eventType.hashCode());
    return result;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.nautilus.BaseSourceId#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    // Base equality is checked before the class test, so the base class must itself reject null
    // and foreign types.
    if (!super.equals(obj))
    {
      return false;
    }

    // Exact class match keeps equality symmetric with BaseSourceId and any other subclass.
    if (getClass() != obj.getClass())
    {
      return false;
    }

    SourceId other = (SourceId) obj;
    if (_eventType == null)
    {
      if (other._eventType != null)
      {
        return false;
      }
    }
    else if (!_eventType.equals(other._eventType))
    {
      return false;
    }

    return true;
  }
}
