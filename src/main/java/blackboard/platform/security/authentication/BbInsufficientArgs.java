package blackboard.platform.security.authentication;

/**
 * The authentication module's configuration is missing or incomplete.
 */
public class BbInsufficientArgs extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * A checked Exception, not a BbSecurityException, so callers must catch it separately.
   */
  public BbInsufficientArgs(String msg)
  {
    super(msg);
  }
}
