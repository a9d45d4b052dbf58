package blackboard.platform.coursemenu;

import blackboard.platform.coursemenu.impl.CourseTocManagerImpl;

/**
 * Holds the one CourseTocManager built when the class loads.
 */
public final class CourseTocManagerFactory
{
  /**
   * Built once at class load; every getInstance call returns this same object.
   */
  private static final CourseTocManager _instance = new CourseTocManagerImpl();

  private CourseTocManagerFactory()
  {
  }

  public static CourseTocManager getInstance()
  {
    return _instance;
  }
}
