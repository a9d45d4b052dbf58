package blackboard.platform.coursecontent;

import blackboard.platform.coursecontent.impl.CourseContentManagerImpl;

/**
 * Holds the one CourseContentManager built when the class loads.
 */
public final class CourseContentManagerFactory
{
  private static final CourseContentManager _instance = new CourseContentManagerImpl();

  private CourseContentManagerFactory()
  {
  }

  public static CourseContentManager getInstance()
  {
    return _instance;
  }
}
