package blackboard.persist.course.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.Course;
import blackboard.platform.events.BaseEventManager;

public class CourseAvailableEventManager  extends BaseEventManager<CourseAvailableEventHandler>
{
    /**
     * One shared instance is handed out by the factory, so handlers are looked up through the same
     * manager everywhere.
     */
    public static final IFactory<CourseAvailableEventManager> Factory = SingletonFactory.getFactory(new CourseAvailableEventManager());

    /* (non-Javadoc)
     * @see blackboard.platform.events.BaseEventManager#getExtensionName()
     */
    @Override
    protected String getExtensionName()
    {
        return CourseAvailableEventHandler.EXTENSION_POINT;
    }
    
    /**
     * This will dispatch a CourseAvailableEvent to all subscribers
     * @param course the course object that was modified
     * @param oldCourse data from before the course was modified
     */
    public void registerCourseAvailable(Course course, Course oldCourse)
    {
      // Handlers run in turn on the caller's thread; an exception from one stops the rest from
      // being called.
      for(CourseAvailableEventHandler instance : getHandlers())
      {
        instance.courseAvailabilityUpdated(course, oldCourse);
      }
    }
}
