/*
 * A BbSecurityException carrying only a message, with no cause attached.
 */
package blackboard.platform.security.authentication;

/**
 * Searching the directory server failed.
 */
public class BbContextException extends BbSecurityException
{
  private static final long serialVersionUID = 1L;

  public BbContextException(String msg)
  {
    super(msg);
  }
}
