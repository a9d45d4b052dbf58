package blackboard.base;

import blackboard.platform.api.PublicAPI;
import blackboard.util.PlatformUtil;

/**
 * Nested RuntimeException, a wrapper for any exception thrown by a nested method or
 * operation.<br>
 * <br>
 * Semantics traditional <i>chained Exception</i>
 * patterns are implemented.
 */
@PublicAPI
public class NestedRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 2970386905901811331L;
  
  /**
   * The nested exception
   * 
   * @deprecated Use {@link #getCause()} instead.
   */
  @Deprecated
  protected Throwable _nestedException;

  /**
   * @param msg
   *          Message to be associated with this exception
   */
  public NestedRuntimeException(String msg) {
    super(msg);
  }

  /**
   * @param nestedException
   *          the cause; its string form is used as the message
   */
  public NestedRuntimeException(Throwable nestedException) {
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
  public NestedRuntimeException(String msg, Throwable nestedException) {
    super(msg, nestedException );
    // The deprecated field holds the same object as getCause(); getNestedException() reads this
    // field, so it stays set.
    _nestedException = nestedException;
  }

  /**
   * Gets the Nested Exception
   * 
   * @return nested Exception
   * @deprecated No longer needed, as {@link #getCause()} supports nested exceptions.
   */
  @Deprecated
  public Throwable getNestedException() {
    return _nestedException;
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
