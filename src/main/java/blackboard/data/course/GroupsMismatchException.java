package blackboard.data.course;

/**
 * Thrown when the groups submitted for a group set do not match the groups of the set.
 */
public class GroupsMismatchException extends Exception
{
  /**
   * Carries no message or cause; the type alone signals the mismatch.
   */
  private static final long serialVersionUID = 1L;
}
