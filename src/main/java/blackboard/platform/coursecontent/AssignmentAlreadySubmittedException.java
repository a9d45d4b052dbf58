package blackboard.platform.coursecontent;

/**
 * Thrown when a group attempt is changed after the group already submitted it.
 */
public class AssignmentAlreadySubmittedException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Carries no message or cause; the type alone signals the condition.
   */
  public AssignmentAlreadySubmittedException()
  {
    super();
  }
}
