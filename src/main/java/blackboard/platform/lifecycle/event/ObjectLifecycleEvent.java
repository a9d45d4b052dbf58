package blackboard.platform.lifecycle.event;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.ExtendedData;
import blackboard.data.HasExtendedData;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Object Lifecycle Events represent the creation, update, and deletion of an object.
 */
@Table("event")
public class ObjectLifecycleEvent extends AbstractIdentifiable implements HasExtendedData
{
  public static final DataType DATA_TYPE = new DataType(ObjectLifecycleEvent.class);

  /**
   * The current status of an event. When an event is first created it starts as UNPROCESSED. During
   * the processing of the event a scheduled task will mark the event as IN_PROCESS. When the event has
   * finished processing it's deleted from the database.
   */
  @EnumValueMapping(values={"U", "I"})
  public static enum Status
  {
    // Order matches the mapped codes "U" and "I"; keep them aligned.
    UNPROCESSED,
    IN_PROCESS
  }

  @Column(value="dtcreated", def=ObjectLifecycleEventDef.DATE_CREATED)
  private Calendar _dateCreated;

  /**
   * The Id is stored across two columns, key and data type, so the DataType survives the round
   * trip.
   */
  @Column(value={"obj_pk1", "obj_datatype"}, def=ObjectLifecycleEventDef.OBJECT_ID)
  private Id _objectId;

  @Column(value="event_type", def=ObjectLifecycleEventDef.EVENT_TYPE)
  private BaseLifecycleEvent.EventType _eventType;

  @Column(value="status", def=ObjectLifecycleEventDef.STATUS)
  private Status _status;

  @Column(value="extended_data", def=ObjectLifecycleEventDef.EXTENDED_DATA, simple = true)
  private ExtendedData _ed = new ExtendedData();

  // Holds the properties that belong to this event; one event may have many of them.
  private final List<ObjectLifecycleEventProperty> _properties = new ArrayList<ObjectLifecycleEventProperty>();

  /**
   * Create a new Object Lifecycle Event. The status should default to UNPROCESSED so set it now.
   */
  public ObjectLifecycleEvent()
  {
    _status = Status.UNPROCESSED;
  }

  /**
   * Get the calendar this event was created on.
   *
   * @return the create date
   */
  public Calendar getDateCreated()
  {
    return _dateCreated;
  }

  /**
   * Set the date this event was created.
   *
   * @param dateCreated the date
   */
  public void setDateCreated(Calendar dateCreated)
  {
    _dateCreated = dateCreated;
  }

  /**
   * Get the id of this event's object.
   *
   * @return the id
   */
  public Id getObjectId()
  {
    // Never returns null, so getObjectDataType can always call through.
    if (_objectId != null)
      return _objectId;

    return Id.UNSET_ID;
  }

  /**
   * Set the id of this event's object.
   *
   * @param objectId the id
   */
  public void setObjectId(Id objectId)
  {
    _objectId = objectId;
  }

  /**
   * Get the DataType of this event's object.
   *
   * @return the DataType
   */
  public DataType getObjectDataType()
  {
    return getObjectId().getDataType();
  }

  /**
   * Get the type of event that has occurred.
   *
   * @return the event type
   */
  public BaseLifecycleEvent.EventType getEventType()
  {
    return _eventType;
  }

  /**
   * Set the type of event that has occurred.
   *
   * @param eventType the event type
   */
  public void setEventType(BaseLifecycleEvent.EventType eventType)
  {
    _eventType = eventType;
  }

  /**
   * Get the status of this event.
   *
   * @return the status
   */
  public Status getStatus()
  {
    return _status;
  }

  /**
   * Set the status of this event.
   *
   * @param status the status
   */
  public void setStatus(Status status)
  {
    _status = status;
  }

  @Override
  public ExtendedData getExtendedData()
  {
    return _ed;
  }

  @Override
  public void setExtendedData(ExtendedData ed)
  {
    _ed = ed;
  }

  /**
   *  Returns the list of property instances associated with this event.
   *
   * @return List of event properties
   */
  public List<ObjectLifecycleEventProperty> getProperties()
  {
    return _properties;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    if (!super.equals(o))
      return false;

    ObjectLifecycleEvent that = (ObjectLifecycleEvent) o;

    // Throws NullPointerException if the date, object id, type, status or extended data is null.
    // Use only on fully populated events.
    if (!getId().equals(that.getId()))
      return false;
    if (!_dateCreated.equals(that._dateCreated))
      return false;
    if (_eventType != that._eventType)
      return false;
    if (_status != that._status)
      return false;
    if (!_objectId.equals(that._objectId))
      return false;
    if (!_ed.equals(that._ed))
      return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    // Uses the same fields as equals, except properties, so equal events hash the same.
    int result = super.hashCode();
    result = 31 * result + getId().hashCode();
    result = 31 * result + _dateCreated.hashCode();
    result = 31 * result + _objectId.hashCode();
    result = 31 * result + _eventType.hashCode();
    result = 31 * result + _status.hashCode();
    result = 31 * result + _ed.hashCode();
    return result;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("*******************************");
    sb.append("\n");
    sb.append("Object Lifecycle Event Details: ");
    sb.append("\n");
    sb.append("*******************************");
    sb.append("\n");

    sb.append("EventType: ");
    sb.append(getEventType());
    sb.append("\n");

    sb.append("ObjId: ");
    sb.append(getObjectId());
    sb.append("\n");

    sb.append("Event Status: ");
    sb.append(getStatus());
    sb.append("\n");

    sb.append("Data: ");
    sb.append(getExtendedData());
    sb.append("\n");

    sb.append("Properties: ");
    if (getProperties().isEmpty())
    {
      sb.append("n/a");
    }
    else
    {
      sb.append("\n");
      for (ObjectLifecycleEventProperty property : getProperties())
      {
        sb.append("-");
        sb.append(property.getProperty());
        sb.append("; old property: ");
        sb.append(property.getOldValue());
        sb.append("; new property: ");
        sb.append(property.getNewValue());
        sb.append("\n");
      }
    }

    return sb.toString();
  }

}
