package blackboard.platform.security.authentication;

/**
 * The credentials matched, but the account may not log in (for example it is disabled).
 */
public class InvalidAccountStateException extends BbAuthenticationFailedException
{
  private static final long serialVersionUID = 1L;

  public InvalidAccountStateException(String msg)
  {
    // A BbAuthenticationFailedException, so handlers of failed log-ins catch it too.
    super(msg);
  }
}
