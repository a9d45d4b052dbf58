package blackboard.platform.filesystem;

/**
 * Thrown when a file that a record refers to is not in the file store.
 */
public class FailedToFindException extends FileSystemException
{
  private static final long serialVersionUID = 1L;

  /**
   * Carries only a message, no cause.
   */
  public FailedToFindException( String msg )
  {
    super( msg );
  }
}
