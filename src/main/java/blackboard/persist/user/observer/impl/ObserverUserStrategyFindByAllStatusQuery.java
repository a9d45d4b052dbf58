package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;
import blackboard.persist.user.observer.ObserverUserException;

/**
 * ObserverUserStrategyFindByAllStatusQuery is a strategy of running a
 * ObserverFindByAllStatusQuery. The strategy does not perform any security
 * validation.
 * 
 * 
 */

public class ObserverUserStrategyFindByAllStatusQuery extends
    ObserverUserFindStrategy
{

  /**
   * @throws a
   *           {@link ObserverUserException} on every call.
   */
  @Override
  public void runQuery(User anObserver, User anObservee)
  {
    // Find strategies only load associates; the associate and disassociate entry point is
    // deliberately rejected.
    throw new ObserverUserException("Operation is not supported by "
        + ObserverUserStrategyFindByAllStatusQuery.class.getName());
  }

  /**
   * Runs the query to find all the associates of the primary regardless of the
   * availability.
   */
  @Override
  protected void executeQuery(Query aQuery) throws PersistenceException
  {
    // Guards against a query from another strategy, which would return associates filtered by the
    // wrong status.
    if (aQuery instanceof ObserverFindByAllStatusQuery)
    {
      aQuery.run();
    }
    else
    {
      throw new ObserverUserException("Query is not of type "
          + ObserverFindByAllStatusQuery.class.getName());
    }
  }

  /**
   * @return a new instance of a new {@link ObserverFindByAllStatusQuery}.
   */
  @Override
  protected Query createQuery(User aPrimaryUser)
  {
    return new ObserverFindByAllStatusQuery(aPrimaryUser);
  }
}
