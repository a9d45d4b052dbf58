package blackboard.platform.batch;

/**
 * A row that went in, but with something the user should know about.
 */
public class BatchWarning extends BatchSuccess
{
  /**
   * BatchOperation tells warnings from successes by type, so this subclass alone moves a row to
   * the warnings list.
   */
  public BatchWarning(String message)
  {
    super(message);
  }
}
