/*
 * Routes generic lifecycle events whose source type is a course registry entry to every listener
 * registered on the course registry extension point, turning each into a
 * CourseRegistryLifecycleEvent first.
 */
package blackboard.platform.course.event;

import blackboard.data.registry.CourseRegistryEntry;
import blackboard.persist.DataType;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;
import blackboard.platform.lifecycle.event.impl.BaseObjectLifecycleEventDispatcherAdapterImpl;

import java.util.Collection;

public class CourseRegistryLifecycleEventDispatcher extends
        BaseObjectLifecycleEventDispatcherAdapterImpl<CourseRegistryLifecycleEvent, CourseRegistryLifecycleEventListener>
{
    @Override
    public boolean canHandle(DataType eventSourceType)
    {
        return eventSourceType.equals(CourseRegistryEntry.DATA_TYPE);
    }

    @Override
    public Collection<CourseRegistryLifecycleEventListener> getListeners()
    {
        return ExtensionRegistryFactory.getInstance().getExtensions(CourseRegistryLifecycleEventListener.EXTENSION_POINT);
    }

    @Override
    public CourseRegistryLifecycleEvent transformEvent(ObjectLifecycleEvent event)
    {
        // Decoding is delegated so that the extended-data keys stay in one class, next to the code
        // that encodes them.
        return CourseRegistryLifecycleEvent.fromObjectLifecycleEvent(event);
    }
}
