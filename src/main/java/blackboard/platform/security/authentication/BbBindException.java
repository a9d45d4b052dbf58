package blackboard.platform.security.authentication;

/**
 * Binding to the directory server (anonymously or as the user) failed.
 */
public class BbBindException extends BbSecurityException
{
  private static final long serialVersionUID = 1L;

  public BbBindException(String msg, Exception cause)
  {
    // Keeps the failing call's exception as the cause.
    super(msg, cause);
  }
}
