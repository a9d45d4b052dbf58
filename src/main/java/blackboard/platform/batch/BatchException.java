package blackboard.platform.batch;

/**
 * A batch feed that cannot be read or processed as a whole (bad header, unreadable file).
 */
public class BatchException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Checked, unlike row failures, which are recorded without stopping the run.
   */
  public BatchException(String message)
  {
    super(message);
  }

  public BatchException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
