package blackboard.platform.nautilus;

/**
 * Thrown when a notification cannot be registered, read or changed.
 */
public class NotificationException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public NotificationException( String msg )
  {
    super( msg );
  }

  /**
   * Through RuntimeException(Throwable), the message becomes cause.toString(), or null when there
   * is no cause.
   */
  public NotificationException( Throwable cause )
  {
    super( cause );
  }

  public NotificationException( String msg, Throwable cause )
  {
    super( msg, cause );
  }
}
