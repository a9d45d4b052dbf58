package blackboard.platform.lifecycle.event;

import blackboard.persist.impl.mapping.EnumValueMapping;

import com.google.common.collect.Lists;

import java.util.Calendar;
import java.util.List;

/**
 * Base class for an Object Lifecycle Event. Object Lifecycle Events represent the creation, update,
 * and deletion of an object.
 */
public abstract class BaseLifecycleEvent
{
  /**
   * The specific type of event which has triggered the generation of this event record.
   */
  @EnumValueMapping(values = {"C", "U", "D"})
  public static enum EventType
  {
    // Declaration order matches the mapped codes "C", "U", "D"; reordering changes what is stored.
    CREATE,
    UPDATE,
    DELETE
  }

  protected Calendar _dateCreated;
  protected EventType _eventType;
  /**
   * Starts as an empty list, but setProperties can replace it with null.
   */
  protected List<ObjectLifecycleEventProperty> _properties = Lists.newArrayList();

  public Calendar getDateCreated()
  {
    return _dateCreated;
  }

  public void setDateCreated(Calendar dateCreated)
  {
    _dateCreated = dateCreated;
  }

  public EventType getEventType()
  {
    return _eventType;
  }

  public void setEventType(EventType eventType)
  {
    _eventType = eventType;
  }

  public List<ObjectLifecycleEventProperty> getProperties()
  {
    return _properties;
  }

  public void setProperties(List<ObjectLifecycleEventProperty> properties)
  {
    _properties = properties;
  }
}
