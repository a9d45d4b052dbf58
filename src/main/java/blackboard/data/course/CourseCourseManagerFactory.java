package blackboard.data.course;

import blackboard.data.course.impl.CourseCourseManagerImpl;

/**
 * Holds the one CourseCourseManager built when the class loads.
 */
public final class CourseCourseManagerFactory
{
  /**
   * Built eagerly when the class loads, and shared by every caller.
   */
  private static final CourseCourseManager _instance = new CourseCourseManagerImpl();

  private CourseCourseManagerFactory()
  {
  }

  public static CourseCourseManager getInstance()
  {
    return _instance;
  }
}
