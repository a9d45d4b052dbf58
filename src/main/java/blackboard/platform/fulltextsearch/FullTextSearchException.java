package blackboard.platform.fulltextsearch;

/**
 * A failure to index or search documents.
 */
public class FullTextSearchException extends RuntimeException
{
  /**
   * This class is unchecked, so callers such as doIndexRebuild may declare it but need not catch
   * it.
   */
  private static final long serialVersionUID = 1L;

  public FullTextSearchException(String message)
  {
    super(message);
  }

  public FullTextSearchException(Throwable cause)
  {
    super(cause);
  }
}
