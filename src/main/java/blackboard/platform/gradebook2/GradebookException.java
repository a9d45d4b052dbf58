package blackboard.platform.gradebook2;

/**
 * Unchecked failure of a grade book operation, wrapping its cause.
 */
public class GradebookException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public GradebookException(Throwable cause)
  {
    // Unchecked, so grade book code can rethrow checked causes without declaring them.
    super(cause);
  }
}
