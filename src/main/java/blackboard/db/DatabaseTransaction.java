package blackboard.db;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

/**
 * A unit of database work that {@link ConnectionManager#performTransaction(DatabaseTransaction)} runs on one connection and
 * commits or rolls back as a whole.
 */
public abstract class DatabaseTransaction
{
  /**
   * Set once at construction and returned unchanged by getName.
   */
  private final String _name;

  /** What the work hands back to its caller, set by {@link #run(Connection)}. */
  protected Object _result;

  public DatabaseTransaction( String name )
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  /**
   * Null until a subclass's run sets _result, so read it only after the transaction has run; work
   * that hands nothing back leaves it null.
   */
  public Object getResult()
  {
    return _result;
  }

  /**
   * Does the work on the given connection; throwing rolls the whole transaction back.
   */
  public abstract void run( Connection con ) throws PersistenceException, ValidationException;
}
