package blackboard.platform.telephony;

/**
 * Thrown when the synchronisation of users and courses with the Connect gateway fails.
 */
public class SynchronizationException extends Exception
{
  private static final long serialVersionUID = 1L;

  public enum ErrorKey
  {
    InvalidCredentials, Other
  }

  private final ErrorKey _errorKey;

  public SynchronizationException( ErrorKey errorKey )
  {
    // The message is the key's name, for example "InvalidCredentials".
    super( errorKey.name() );
    _errorKey = errorKey;
  }

  /**
   * Wraps an underlying failure but keeps the key that callers branch on.
   */
  public SynchronizationException( String msg, Throwable cause, ErrorKey errorKey )
  {
    super( msg, cause );
    _errorKey = errorKey;
  }

  public ErrorKey getErrorKey()
  {
    return _errorKey;
  }
}
