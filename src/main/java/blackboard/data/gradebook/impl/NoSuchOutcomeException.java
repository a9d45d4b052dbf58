package blackboard.data.gradebook.impl;

/**
 * Thrown when an outcome definition holds no outcome for a course membership.
 */
public class NoSuchOutcomeException extends Exception
{
  private static final long serialVersionUID = 1L;

  public NoSuchOutcomeException(String message)
  {
    // Only a message constructor exists, so no cause can be attached.
    super(message);
  }
}
