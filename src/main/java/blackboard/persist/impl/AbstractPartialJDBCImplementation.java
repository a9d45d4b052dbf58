package blackboard.persist.impl;

/**
 * A mostly-empty class that provides its subclasses some helpful methods that make it easier to implement
 * partial JDBC interfaces.
 */
public class AbstractPartialJDBCImplementation
{
  /**
   * Builds and returns an exception that indicates that an operation is not supported.
   */
  protected final UnsupportedOperationException unsupportedOperation()
  {
    // These helpers return the exception rather than throwing it. Callers write "throw
    // unsupportedOperation()" so the compiler sees that the method ends there.
    return new UnsupportedOperationException("This operation is not supported by this class");
  }

  /**
   * Builds and returns an exception that indicates that only prepared statements that take in SQL strings are supported.
   */
  protected final UnsupportedOperationException unsupportedPrepareWithSqlOnly()
  {
    return new UnsupportedOperationException("Only prepareStatement calls with a SQL statement string are supported");
  }

  /**
   * Builds and returns an exception that indicates that references are not supported.
   */
  protected final UnsupportedOperationException unsupportedReference()
  {
    return new UnsupportedOperationException("Object references are not supported");
  }
}
