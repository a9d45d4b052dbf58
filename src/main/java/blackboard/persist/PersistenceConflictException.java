package blackboard.persist;

/**
 * Thrown when a change finds the stored data other than expected (no row updated, a newer row version).
 */
public class PersistenceConflictException extends PersistenceRuntimeException
{
  private static final long serialVersionUID = 5817604720962185537L;

  /**
   * Unchecked, and carries only a message describing the conflict.
   */
  public PersistenceConflictException( String message )
  {
    super( message );
  }
}
