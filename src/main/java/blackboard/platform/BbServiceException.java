/*
 * Checked exception for platform services; any cause is kept both as the standard Exception cause
 * and in a deprecated field that getNestedException returns.
 */
package blackboard.platform;

import blackboard.platform.api.PublicAPI;

/**
 * Base class used for all BbServices
 */
@PublicAPI
public class BbServiceException extends Exception
{
  /**
   * @deprecated
   */
  @Deprecated
  protected Throwable _nestedException;

  public BbServiceException(String msg)
  {
    super(msg);
  }

  public BbServiceException(Throwable nestedException)
  {
    // Goes through the two-argument constructor, so the deprecated field is also set and the
    // cause's toString becomes the message.
    this(nestedException.toString(), nestedException);
  }

  public BbServiceException(String msg,
                            Throwable nestedException)
  {
    super(msg, nestedException);
    this._nestedException = nestedException;
  }

  /**
   * @deprecated use {@link #getCause()}
   */
  @Deprecated
  public Throwable getNestedException()
  {
    return _nestedException;
  }
}
