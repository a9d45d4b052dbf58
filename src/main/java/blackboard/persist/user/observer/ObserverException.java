package blackboard.persist.user.observer;

/**
 * An observer (parent account) operation failed; the message is shown to the user.
 */
public class ObserverException extends RuntimeException
{
  /**
   * Fixed so serialized forms stay compatible while the fields do not change.
   */
  private static final long serialVersionUID = 1L;

  public ObserverException(String message)
  {
    super(message);
  }

  public ObserverException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * The message becomes the cause's toString(), so the user sees the cause's class name and
   * message.
   */
  public ObserverException(Throwable cause)
  {
    super(cause);
  }
}
