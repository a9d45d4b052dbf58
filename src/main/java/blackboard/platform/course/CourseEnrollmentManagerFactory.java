/*
 * Gives every caller the same CourseEnrollmentManager: a CourseEnrollmentManagerImpl wrapped by
 * TransactionInterfaceFactory for the CourseEnrollmentManager interface, built once in the static
 * initializer and never replaced.
 */
package blackboard.platform.course;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.course.impl.CourseEnrollmentManagerImpl;

/**
 * Holds one transaction-wrapped CourseEnrollmentManager built when the class loads.
 */
public final class CourseEnrollmentManagerFactory
{
  private static final CourseEnrollmentManager _instance = TransactionInterfaceFactory.getInstance(CourseEnrollmentManager.class, new CourseEnrollmentManagerImpl());

  private CourseEnrollmentManagerFactory()
  {
  }

  public static CourseEnrollmentManager getInstance()
  {
    return _instance;
  }
}
