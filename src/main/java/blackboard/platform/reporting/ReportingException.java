package blackboard.platform.reporting;

/**
 * Failure of a reporting operation (loading, saving, parameterizing or running a report).
 */
public class ReportingException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked: the managers list it in their throws clauses, but callers need not catch it.
   */
  public ReportingException(String message)
  {
    super(message);
  }

  public ReportingException(Throwable cause)
  {
    super(cause);
  }

  public ReportingException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
