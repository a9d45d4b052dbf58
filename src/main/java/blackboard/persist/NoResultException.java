package blackboard.persist;

/**
 * Thrown when a query that must return one row returns none.
 */
public class NoResultException extends PersistenceRuntimeException
{
  private static final long serialVersionUID = 928110403L;

  /**
   * Unchecked, as a PersistenceRuntimeException, so callers need not declare it.
   */
  public NoResultException( String message )
  {
    super( message );
  }
}
