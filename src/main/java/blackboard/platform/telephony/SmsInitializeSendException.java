package blackboard.platform.telephony;

/**
 * Thrown when no SMS provider is set up to send messages through.
 */
public class SmsInitializeSendException extends Exception
{
  private static final long serialVersionUID = 1L;

  public enum ErrorKey
  {
    NoSmsProviderIntegrated
  }

  private final ErrorKey _errorKey;

  public SmsInitializeSendException( ErrorKey errorKey )
  {
    // The message is the key's name, for example "NoSmsProviderIntegrated".
    super( errorKey.name() );
    // The key stays available, so callers can branch on it without parsing the message.
    _errorKey = errorKey;
  }

  public ErrorKey getErrorKey()
  {
    return _errorKey;
  }
}
