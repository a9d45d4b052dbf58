package blackboard.persist.user.observer;

/**
 * An observer strategy was asked for an operation or query it does not support.
 */
public class ObserverUserException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Thrown by the base runQuery of a strategy that does not override it.
   */
  public ObserverUserException(String message)
  {
    super(message);
  }

}
