package blackboard.platform.telephony;

/**
 * Thrown when the SMS gateway cannot be reached or refuses a request.
 */
public class SmsTransportLayerException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SmsTransportLayerException( String msg, Throwable cause )
  {
    // The cause may be null; SmsManagerImpl passes null when no underlying exception exists.
    super( msg, cause );
  }
}
