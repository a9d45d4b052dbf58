package blackboard.platform.user.event;

import blackboard.persist.Id;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventProperty;

import java.util.Calendar;
import java.util.List;

/**
 * Presents the user lifecycle event, carrying the id of the user the event is about.
 */
public class UserLifecycleEvent extends BaseLifecycleEvent
    {
    /**
     * Default constructor
     */
    public UserLifecycleEvent()
        {
        }

    /**
     * Convenience constructor for setting all the values of the event at once.
     * @param p_DateCreated
     * @param p_UserId
     * @param p_EventType
     * @param p_Properties
     */
    public UserLifecycleEvent(Calendar p_DateCreated, Id p_UserId, EventType p_EventType, List<ObjectLifecycleEventProperty> p_Properties)
        {
        // The properties list is kept as passed, not copied, so later changes by the caller show
        // through this event.
        _dateCreated = p_DateCreated;
        _userId = p_UserId;
        _eventType = p_EventType;
        _properties = p_Properties;
        }
    
    /**
     * The ID of the user that we're notifying about.
     * @return user id (or null per usual ID conditions)
     */
    public Id getUserId()
        {
        return _userId;
        }
    
    /**
     * Set the user ID
     * @param p_UserId
     */
    public void setUserId(Id p_UserId)
        {
        _userId = p_UserId;
        }
    
    /**
     * Null until set by the convenience constructor or setUserId; no other field carries the user.
     */
    private Id _userId;

    }
