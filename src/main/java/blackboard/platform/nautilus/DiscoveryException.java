package blackboard.platform.nautilus;

/**
 * Thrown when the discovery of notification items fails.
 */
public class DiscoveryException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so discovery failures need not be declared by callers.
   */
  public DiscoveryException( String msg, Throwable cause )
  {
    super( msg, cause );
  }
}
