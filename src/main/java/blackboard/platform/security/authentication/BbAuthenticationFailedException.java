package blackboard.platform.security.authentication;

import blackboard.platform.api.PublicAPI;

/**
 * Exception thrown when an error is encountered while attempting to
 * authenticate the user.
 */
@PublicAPI
public class BbAuthenticationFailedException extends Exception
{
  
  /**
   * Constructs a new BbAuthenticationFailedException 
   * with the specified detail message.
   */
  
  public BbAuthenticationFailedException(String strMsg)
  {
    // Checked exception, so every caller of authenticate has to declare or handle it.
    super(strMsg);
  }
  
  /**
   * Constructs a new BbAuthenticationFailedException 
   * with the specified message and cause.
   */
  
  public BbAuthenticationFailedException(String strMsg, Throwable cause) {
    super(strMsg, cause);
  }
  
  /**
   * Constructs a new BbAuthenticationFailedException 
   * with the specified cause.
   */
  
  public BbAuthenticationFailedException(Throwable cause) {
    super(cause);
  }
}
