package blackboard.platform.security.authentication;

/**
 * The user name or password did not match.
 */
public class InvalidCredentialsException extends BbAuthenticationFailedException
{
  private static final long serialVersionUID = 1L;

  public InvalidCredentialsException(String msg)
  {
    super(msg);
  }

  public InvalidCredentialsException(Throwable cause)
  {
    // Reports a lower-level failure as a credentials mismatch.
    super(cause);
  }
}
