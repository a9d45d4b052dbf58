package blackboard.platform.telephony;

/**
 * Unchecked failure of the SMS / Connect integration.
 */
public class SmsRuntimeException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public SmsRuntimeException( String msg, Throwable cause )
  {
    // Unchecked, so callers need not declare it; the cause is kept for the trace.
    super( msg, cause );
  }
}
