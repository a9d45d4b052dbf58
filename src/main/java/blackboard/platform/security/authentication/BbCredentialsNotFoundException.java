package blackboard.platform.security.authentication;

import blackboard.platform.api.PublicAPI;

/**
 * Exception thrown when no credentials could be found for a
 * public authentication method (e.g. username and password).
 */
@PublicAPI
public class BbCredentialsNotFoundException
  extends Exception
{

  /**
   * Constructs a bare-bones BbCredentialsNotFoundException.
   */

  public BbCredentialsNotFoundException()
  {
     // Used with no message when a user id or password is absent or empty.
     super();
  }
  
  /**
   * Constructs a new BbCredentialsNotFoundException with the
   * specified detail message.
   */

  public BbCredentialsNotFoundException(String strMsg)
  {
    super(strMsg);
  }
}
