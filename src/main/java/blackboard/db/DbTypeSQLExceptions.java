package blackboard.db;

import java.sql.SQLException;

/**
 * Various utilities to detect and help with handling SQLExceptions
 * @see SQLException
 */
public interface DbTypeSQLExceptions
{
  /** 
   * Returns true if the connection is no longer valid for use and should be 
   * closed.
   * 
   * @param e
   * @return true if the connection should be closed
   */
  boolean connectionInvalidForException(final SQLException e);

  /** 
   * Returns true if the class of SQLExceptions is a Deadlock.
   * 
   * @param e
   * @return true if deadlock
   */
  boolean isDeadlock(final SQLException e);

  /** 
   * Returns true if the class of SQLExceptions is an Integrity Constraint Violation.
   * 
   * @param e
   * @return true if integrity constraint violation
   */
  boolean isIntegrityConstraintViolation(final SQLException e);
}
