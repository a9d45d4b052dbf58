package blackboard.data.course;

/**
 * Hands out the one course manager that {@link CourseManagerExFactory} holds.
 */
public final class CourseManagerFactory
{
  private CourseManagerFactory()
  {
  }

  public static CourseManager getInstance()
  {
    // The same instance as CourseManagerExFactory, typed as the base interface.
    return CourseManagerExFactory.getInstance();
  }
}
