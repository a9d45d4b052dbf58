package blackboard.data.course;

import blackboard.data.course.impl.CourseManagerImpl;

/**
 * Holds the one CourseManagerEx built when the class loads.
 */
public final class CourseManagerExFactory
{
  /**
   * Built eagerly when the class loads. CourseManagerFactory hands out this same object.
   */
  private static final CourseManagerEx _instance = new CourseManagerImpl();

  private CourseManagerExFactory()
  {
  }

  public static CourseManagerEx getInstance()
  {
    return _instance;
  }
}
