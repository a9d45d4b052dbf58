package blackboard.base;

import blackboard.platform.api.PublicAPI;
import blackboard.util.PlatformUtil;

/**
 * Nested Exception, a wrapper for any exception thrown by a nested method or
 * operation.<br>
 * <br>
 * Semantics traditional <i>chained Exception</i>
 * patterns are implemented.
 */
@PublicAPI
public abstract class NestedException extends Exception
{

  static final long serialVersionUID = -4755031794404768748L;

  /**
   * @param msg
   *          Message to be associated with this exception
   */
  public NestedException(String msg) {
    super(msg);
  }

  /**
   * @param nestedException
   *          the cause; its string form is used as the message
   */
  public NestedException(Throwable nestedException) {
    // Throws NullPointerException when the cause is null, because its toString() supplies the
    // message.
    this(nestedException.toString(), nestedException);
  }

  /**
    * 
    * Normal Constructor
    * 
    * @param msg  Message to be associated with the exception
    * @param nestedException
    *                This is the exception that triggered this new exception,
    *                normally in
    *               an exception handler, which is passed as an argument to this
    *                constructor to re-throw
    */
  public NestedException(String msg, Throwable nestedException) {
    super(msg, nestedException);
  }

  /**
   * Gets the Nested Exception
   * 
   * @return nested Exception
   * @deprecated No longer needed, as {@link #getCause()} supports nested exceptions.
   */
  @Deprecated
  public Throwable getNestedException() {
    return getCause();
  }

  /**
    *
    * @return String -- this exception followed by its direct cause, if any
    */
  public String getFullMessageTrace() {
   // Only the direct cause is appended, not the whole cause chain.
   StringBuilder sb = new StringBuilder(this.toString());
   sb.append(PlatformUtil.EOL());
   Throwable exc = getCause();
   if (exc != null) {
      sb.append(exc.toString());
   }
   return sb.toString();
}
}
