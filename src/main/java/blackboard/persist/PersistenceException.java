package blackboard.persist;

import blackboard.base.NestedException;
import blackboard.platform.api.PublicAPI;

/**
 * Checked root for persistence failures; PersistenceRuntimeException can unwrap a cause of this
 * type back into it.
 */
@PublicAPI
public class PersistenceException extends NestedException {
  /*****************************************************************************
   * Constructor
   * 
   * @param msg
   *          A string describing the reason for the exception.
   */
  public PersistenceException(String msg) {
    super(msg);
  }

  /*****************************************************************************
   * Constructor
   * 
   * @param nestedException
   *          A throwable that caused this exception to be thrown, already converted to a nested error if necessary.
   * 
   * @see blackboard.base.NestedException
   */
  public PersistenceException(Throwable nestedException) {
    // Used when the cause already carries the useful detail, so no message of its own is set.
    super(nestedException);
  }

  /*****************************************************************************
   * Constructor
   * 
   * @param msg
   *          A string describing the reason for the exception.
   * @param nestedException
   *          A throwable that caused this exception to be thrown, already converted to a nested error if necessary.
   * 
   * @see blackboard.base.NestedException
   */
  public PersistenceException(String msg, Throwable nestedException) {
    // Keeps both the caller's context and the underlying cause.
    super(msg, nestedException);
  }
}
