package blackboard.persist;

import blackboard.platform.api.PublicAPI;

/**
 * Exception thrown when violate database constraints.
 */
@PublicAPI
public class PersistenceConstraintException extends PersistenceException {
  /**
   * Fixed so serialized instances stay compatible while the field layout is unchanged.
   */
  private static final long serialVersionUID = -967764034472090811L;

  /**
   * Set once in each constructor and never changed, so callers can branch on the violated
   * constraint after catching.
   */
  private final String _constraintName;

  /**
   * Constructor
   * 
   * @param constraintName
   *          name of constraint that was violated
   * @param msg
   *          A string describing the reason for the exception.
   */
  public PersistenceConstraintException(String constraintName, String msg) {
    super(msg);
    // The constraint name may be null; getConstraintName then reports the constraint as unknown.
    _constraintName = constraintName;
  }

  /**
   * Constructor
   * 
   * @param constraintName
   *          name of constraint that was violated
   * @param nestedException
   *          A throwable that caused this exception to be thrown, already
   *          converted to a nested error if necessary.
   * 
   * @see blackboard.base.NestedException
   */
  public PersistenceConstraintException(String constraintName, Throwable nestedException) {
    // The cause is passed through as given; no message is set here, so the text comes from the
    // nested exception handling.
    super(nestedException);
    _constraintName = constraintName;
  }

  /**
   * Constructor
   * 
   * @param constraintName
   *          name of constraint that was violated
   * @param msg
   *          A string describing the reason for the exception.
   * @param nestedException
   *          A throwable that caused this exception to be thrown, already
   *          converted to a nested error if necessary.
   * 
   * @see blackboard.base.NestedException
   */
  public PersistenceConstraintException(String constraintName, String msg, Throwable nestedException) {
    super(msg, nestedException);
    _constraintName = constraintName;
  }

  /*****************************************************************************
   * Gets the name of the constraint that was violated.
   * 
   * @return name of the violated constraint, or null if unknown
   */
  public String getConstraintName() {
    return _constraintName;
  }
}
