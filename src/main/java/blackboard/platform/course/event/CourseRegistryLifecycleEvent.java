/*
 * Converts course registry changes between a typed event and the generic ObjectLifecycleEvent used
 * by the lifecycle service. toObjectLifecycleEvent stores the registry entry id as the object id
 * and writes the course id, key, value and modifying user id into an ExtendedData block.
 * fromObjectLifecycleEvent reads the same four keys back to rebuild the typed event. The two
 * methods must agree on the key constants, or values are lost in transit.
 */
package blackboard.platform.course.event;

import blackboard.data.ExtendedData;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;

import java.util.Calendar;

public class CourseRegistryLifecycleEvent extends BaseLifecycleEvent
{
    /**
     * Keys into the ExtendedData block, shared by the encoder and the decoder below.
     */
    private static final String EXT_DATA_KEY = "key";
    private static final String EXT_DATA_VALUE = "value";
    private static final String EXT_DATA_COURSE_ID = "courseId";
    private static final String EXT_DATA_MODIFYING_USER_ID = "modifyingUserId";

    private final Id _courseId;
    private final Id _entryId;
    private final String _key;
    private final String _value;
    private final Id _modifyingUserId;

    public CourseRegistryLifecycleEvent(EventType eventType, Id courseId, Id entryId, String key, String value, Id modifyingUserId)
    {
        // The creation time is always the moment of construction, so an event rebuilt by
        // fromObjectLifecycleEvent carries the time of the rebuild, not the generic event's date.
        _dateCreated = Calendar.getInstance();
        _eventType = eventType;
        _courseId = courseId;
        _entryId = entryId;
        _key = key;
        _value = value;
        _modifyingUserId = modifyingUserId;
    }

    public Id getCourseId()
    {
        return _courseId;
    }

    public Id getEntryId()
    {
        return _entryId;
    }

    public String getKey()
    {
        return _key;
    }

    public String getValue()
    {
        return _value;
    }

    public Id getModifyingUserId()
    {
        return _modifyingUserId;
    }

    public ObjectLifecycleEvent toObjectLifecycleEvent()
    {
        ObjectLifecycleEvent event = new ObjectLifecycleEvent();
        event.setDateCreated(_dateCreated);
        event.setEventType(_eventType);
        // The entry id travels as the object id rather than in the extended data, and is read back
        // from there on decode.
        event.setObjectId(_entryId);

        ExtendedData ed = new ExtendedData();
        // Both ids are turned into external strings, so courseId and modifyingUserId must be
        // non-null when encoding; key and value are stored as given.
        ed.setValue(EXT_DATA_COURSE_ID, _courseId.toExternalString());
        ed.setValue(EXT_DATA_KEY, _key);
        ed.setValue(EXT_DATA_VALUE, _value);
        ed.setValue(EXT_DATA_MODIFYING_USER_ID, _modifyingUserId.toExternalString());
        event.setExtendedData(ed);

        return event;
    }

    public static CourseRegistryLifecycleEvent fromObjectLifecycleEvent(ObjectLifecycleEvent event)
    {
        try
        {
            ExtendedData ed = event.getExtendedData();
            // Id strings are parsed back with their data types, Course for the course and User for
            // the modifying user.
            Id courseId = Id.generateId(Course.DATA_TYPE, ed.getValue(EXT_DATA_COURSE_ID));
            String key = ed.getValue(EXT_DATA_KEY);
            String value = ed.getValue(EXT_DATA_VALUE);
            Id modifyingUserId = Id.generateId(User.DATA_TYPE, ed.getValue(EXT_DATA_MODIFYING_USER_ID));
            return new CourseRegistryLifecycleEvent(event.getEventType(), courseId, event.getObjectId(), key, value,
                    modifyingUserId);
        }
        catch (PersistenceException e)
        {
            // A failure to parse an id is rethrown unchecked, so callers of the dispatcher see a
            // PersistenceRuntimeException.
            throw new PersistenceRuntimeException(e);
        }
    }
}
