/*
 * Adapts generic object lifecycle events for users. canHandle accepts only sources whose data type
 * equals the user data type, getListeners fetches the registered user listener extensions, and
 * transformEvent rewraps each generic event as a UserLifecycleEvent.
 */
package blackboard.platform.user.event;

import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;
import blackboard.platform.lifecycle.event.impl.BaseObjectLifecycleEventDispatcherAdapterImpl;

import java.util.Collection;

/**
 * Dispatches UserLifecycleEvents to anything that is listening for UserLifecycleEventListeners.
 */
public class UserLifecycleEventDispatcher
        extends BaseObjectLifecycleEventDispatcherAdapterImpl<UserLifecycleEvent,UserLifecycleEventListener>
    {
    @Override
    public boolean canHandle(DataType p_EventSourceType)
        {
        // equals is called on the argument, so p_EventSourceType must be non-null.
        return p_EventSourceType.equals(User.DATA_TYPE);
        }

    @Override
    public Collection<UserLifecycleEventListener> getListeners()
        {
        return ExtensionRegistryFactory.getInstance().getExtensions(UserLifecycleEventListener.EXTENSION_POINT);
        }

    @Override
    public UserLifecycleEvent transformEvent(ObjectLifecycleEvent p_Event)
        {
        // The generic event's object id becomes the user id, and the creation date, type and
        // property list are passed through as the same references.
        return new UserLifecycleEvent(p_Event.getDateCreated(),p_Event.getObjectId(),p_Event.getEventType(),p_Event.getProperties());
        }

    
    }
