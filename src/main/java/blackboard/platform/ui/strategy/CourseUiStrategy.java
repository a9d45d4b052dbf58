package blackboard.platform.ui.strategy;

import blackboard.data.course.Course;

/**
 * Base interface for all UI Strategies that handle UI customization per course type.
 *
 */
public interface CourseUiStrategy extends UiStrategy
{
  /**
   * Determine if this class can handle the views specific to a certain course type.
   * For example, if you have a class that provides a customized view of a strategy
   * for a given course type, such as "Special Course", this method should return 
   * "true" only if the incoming type is "Special Course". Implementations can be open-
   * ended and handle multiple types, or specific and handle only one. 
   * 
   * @param course
   *          The data to be checked.
   * @return True if this strategy can handle the view specific to this course type,
   *         false otherwise.
   */
  boolean canHandle(Course course);

}
