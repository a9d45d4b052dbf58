package blackboard.platform.coursemap;

import blackboard.platform.coursemap.impl.CourseMapManagerImpl;

/**
 * Holds the one CourseMapManager built when the class loads.
 */
public final class CourseMapManagerFactory
{
  /**
   * Built once at class load; every getInstance call returns this same object.
   */
  private static final CourseMapManager _instance = new CourseMapManagerImpl();

  private CourseMapManagerFactory()
  {
  }

  public static CourseMapManager getInstance()
  {
    return _instance;
  }
}
