/*
 * Gives every caller the same CourseGroupManager: a CourseGroupManagerImpl wrapped by
 * TransactionInterfaceFactory for the CourseGroupManager interface, built once in the static
 * initializer and never replaced.
 */
package blackboard.platform.course;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.course.impl.CourseGroupManagerImpl;

/**
 * Holds one transaction-wrapped CourseGroupManager built when the class loads.
 */
public final class CourseGroupManagerFactory
{
  private static final CourseGroupManager _instance = TransactionInterfaceFactory.getInstance(CourseGroupManager.class, new CourseGroupManagerImpl());

  private CourseGroupManagerFactory()
  {
  }

  public static CourseGroupManager getInstance()
  {
    return _instance;
  }
}
