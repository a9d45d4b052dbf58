package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;

/**
 * One observer association operation (associate, dissociate, or a find) run as a query.
 */
public abstract class ObserverUserStrategy
{
  /**
   * Any PersistenceException it throws reaches callers as an unchecked ObserverException.
   */
  protected abstract void executeQuery(Query aQuery) throws PersistenceException;

  /**
   * Runs the operation for an observer and an observee; either may be null where the operation
   * allows it (all associations of the other side).
   */
  public void runQuery(User anObserver, User anObservee)
  {
    throw new ObserverUserException("Operation is not supported by " + getClass().getName());
  }

  /**
   * Wraps the checked persistence failure so callers of runQuery need not declare it.
   */
  protected void runQuery(Query aQuery)
  {
    try
    {
      executeQuery(aQuery);
    }
    catch (PersistenceException e)
    {
      throw new ObserverException(e);
    }
  }
}
