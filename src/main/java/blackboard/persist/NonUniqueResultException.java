package blackboard.persist;

/**
 * Thrown when a query that must return one row returns more than one.
 */
public class NonUniqueResultException extends PersistenceRuntimeException
{
  private static final long serialVersionUID = 95631731L;

  /**
   * @param format the message, with {@link String#format} placeholders for the arguments
   */
  public NonUniqueResultException( String format, Object... args )
  {
    // The message is formatted once, here. A placeholder with no matching argument throws an
    // IllegalFormatException; extra arguments are ignored.
    super( String.format( format, args ) );
  }
}
