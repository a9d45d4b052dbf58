package blackboard.platform.security.authentication;

/**
 * The directory context was used before it was bound.
 */
public class BbNotInitializedException extends BbSecurityException
{
  private static final long serialVersionUID = 1L;

  public BbNotInitializedException(String msg)
  {
    // Carries a message only; it marks a wrong call order, not a directory failure.
    super(msg);
  }
}
