package blackboard.persist;

/**
 * Unchecked twin of PersistenceConstraintException, for code paths that cannot declare checked
 * exceptions.
 */
public class PersistenceConstraintRuntimeException extends PersistenceRuntimeException {
  private static final long serialVersionUID = 1L;

  private final String _constraintName;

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
  public PersistenceConstraintRuntimeException(String constraintName, Throwable nestedException) {
    super(nestedException);
    // Null is accepted and means the constraint is unknown.
    _constraintName = constraintName;
  }

  /**
   * Gets the name of the constraint that was violated.
   * 
   * @return name of the violated constraint, or null if unknown
   */
  public String getConstraintName() {
    return _constraintName;
  }

}
