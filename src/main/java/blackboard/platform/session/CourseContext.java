package blackboard.platform.session;

import blackboard.data.course.Course;
import blackboard.persist.Id;

/**
 * The course of the current request, as seen from a session.
 */
public interface CourseContext
{
  public Id getCourseId();

  public Course getCourse();

  public String encodeCourseContext(String url);
}
