package blackboard.platform.lifecycle.event;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import com.google.common.base.Objects;

/**
 * Implementation class to aid in persistence of <code>ObjectLifecycleEventProperty</code> objects to the persistence layer.
 */
@Table("event_prop")
public class ObjectLifecycleEventPropertyImpl extends AbstractIdentifiable implements ObjectLifecycleEventProperty
{
  public static final DataType DATA_TYPE = new DataType(ObjectLifecycleEventPropertyImpl.class);

  /**
   * Foreign key to the parent event row, event_pk1.
   */
  @Column(value="event_pk1", def=ObjectLifecycleEventDef.PARENT_EVENT_ID)
  @RefersTo(ObjectLifecycleEvent.class)
  private Id _parentEventId;

  @Column(value="property", def=ObjectLifecycleEventDef.PROPERTY)
  private String _property;

  @Column(value="old_value", def=ObjectLifecycleEventDef.OLD_VALUE)
  private String _oldValue;

  @Column(value="new_value", def=ObjectLifecycleEventDef.NEW_VALUE)
  private String _newValue;

  /**
   * Get the name of a property that belongs to the object subject to this event.
   */
  @Override
  public String getProperty()
  {
    return _property;
  }

  /**
   * Set the name of a property that belongs to the object subject to this event.
   */
  public void setProperty(String property)
  {
    _property = property;
  }

  /**
   * Get the old (previous) value for the property. For update events this name represents the
   * value that existed before the update was performed.
   *
   * @return the old value
   */
  @Override
  public String getOldValue()
  {
    return _oldValue;
  }

  /**
   * Set the old (previous) value for the property. For update events this name represents the
   * value that existed before the update was performed.
   *
   * @param oldValue the old value
   */
  public void setOldValue(String oldValue)
  {
    _oldValue = oldValue;
  }

  /**
   * Get the new value for the property. For update events this name represents the
   * value that existed after the update was performed.
   *
   * @return the new value
   */
  @Override
  public String getNewValue()
  {
    return _newValue;
  }

  /**
   * Set the new value for the property. For update events this name represents the
   * value that existed after the update was performed.
   *
   * @param newValue the new value
   */
  public void setNewValue(String newValue)
  {
    _newValue = newValue;
  }

  public Id getParentEventId()
  {
    return _parentEventId;
  }

  public void setParentEventId(Id parentEvent)
  {
    _parentEventId = parentEvent;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;

    ObjectLifecycleEventPropertyImpl other = (ObjectLifecycleEventPropertyImpl) obj;
    // Null-safe, unlike the equality check on the parent event; all fields take part, including
    // the id.
    return Objects.equal(getId(), other.getId()) && Objects.equal(_parentEventId, other._parentEventId) &&
        Objects.equal(_property, other._property) && Objects.equal(_oldValue, other._oldValue) &&
        Objects.equal(_newValue, other._newValue);
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(getId(), _parentEventId, _property, _oldValue, _newValue);
  }

}
