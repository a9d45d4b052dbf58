package blackboard.platform;

import blackboard.platform.api.PublicAPI;

/**
 * A RuntimeBbServiceException is a base exception for any BbService 
 * exceptions that are runtime bugs, and which therefore shouldn't be caught.  
 * BbService exceptions thrown as a result of realistic or probable error or 
 * exception conditions should extend BbServiceException.
 * 
 * @see #getNestedException
 * @see BbServiceException
 * @see RuntimeException
 */
@PublicAPI
public class RuntimeBbServiceException extends RuntimeException
{
	/**
	 * Set only by the two-argument constructor (also reached via the Throwable one). With the
	 * message-only constructor it stays null.
	 */
	@Deprecated
	protected Throwable _nestedException;

  public RuntimeBbServiceException(String msg)
  {
    // No cause: getNestedException and getCause both return null.
    super(msg);
  }
  
  /**
   * @param cause the throwable that cause this exception to be thrown.
   */
  public RuntimeBbServiceException(Throwable cause)
  {
    // Use the cause's description as the message.
    this(cause.toString(), cause);
  }
  
  public RuntimeBbServiceException(String msg, Throwable nestedException)
  {
    super(msg, nestedException);
    _nestedException = nestedException;
  }
  
  /**
   * Get the nested exception.
   * 
   * @deprecated Use {@link #getCause()}
   */
  @Deprecated
  public Throwable getNestedException()
  {
    return _nestedException;
  }
}
