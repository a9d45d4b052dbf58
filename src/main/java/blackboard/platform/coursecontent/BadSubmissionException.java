package blackboard.platform.coursecontent;

/**
 * Thrown when a submission is not valid (nothing to submit).
 */
public class BadSubmissionException extends Exception
{
  private static final long serialVersionUID = 1L;

  public BadSubmissionException()
  {
    super();
  }
}
