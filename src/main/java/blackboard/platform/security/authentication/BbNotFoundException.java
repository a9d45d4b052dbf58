package blackboard.platform.security.authentication;

/**
 * The directory search found no entry.
 */
public class BbNotFoundException extends BbSecurityException
{
  private static final long serialVersionUID = 1L;

  public BbNotFoundException(String msg)
  {
    // Carries a message only: the search ran but matched nothing.
    super(msg);
  }
}
