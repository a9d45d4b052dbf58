/*
 * Marks receivers of typed course registry events; the dispatcher finds implementations through
 * the extension point id declared here.
 */
package blackboard.platform.course.event;

import blackboard.platform.lifecycle.event.ObjectLifecycleEventListener;

public interface CourseRegistryLifecycleEventListener extends ObjectLifecycleEventListener<CourseRegistryLifecycleEvent>
{
    public static final String EXTENSION_POINT = "blackboard.platform.courseRegistryLifecycleEventListener";
}
