package blackboard.base;

import blackboard.platform.api.PublicAPI;

/**
 * An exception that can be used to indicate that a manager or listener was not
 * initialized properly.
 */
@PublicAPI
public class InitializationException
    extends NestedException
{
  /**
   * Constructor for initialization exception, takes the message that
   * explains why the initialization failed
   *
   * @param msg the msg
   */
  public InitializationException(String msg)
  {
    // Only the message explains the failure; no cause is attached.
    super(msg);
  }

  /**
   * Constructor for initialization exception taking the nested exception
   *
   * @param nestedException Throwable
   */
  public InitializationException(Throwable nestedException)
  {
    super(nestedException);
  }

  /**
   * Constructor for initialization exception taking the exception message and nested exception
   *
   * @param msg the msg
   * @param nestedException the nested exception
   */
  public InitializationException(String msg, Throwable nestedException)
  {
    // Keeps both a readable message and the underlying cause.
    super(msg, nestedException);
  }

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 2175529283807283915L;
}
