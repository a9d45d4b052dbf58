package blackboard.platform.context;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;

/**
 * The course part of a context: the course in use and the current user's membership in it.
 */
public interface CourseContext
{
  Id getCourseId();

  Course getCourse();

  /**
   * Membership of the current user in the course this context gives.
   */
  CourseMembership getCourseMembership();
}
