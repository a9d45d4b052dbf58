package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.platform.events.EventHandler;

/**
 * This interface is used to create handlers that
 * react after a Course's availability has been modified
 */
public interface CourseAvailableEventHandler extends EventHandler
{
  /**
   * The extension point id
   */
  public static final String EXTENSION_POINT = "blackboard.platform.courseAvailableEventHandler";
  
  /**
   * Event indicating that a Course's Availability was updated
   * @param course the course that was updated 
   * @param oldCourse the old course data
   */
  public void courseAvailabilityUpdated(Course course, Course oldCourse);
}
