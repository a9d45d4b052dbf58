package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;
import blackboard.persist.user.observer.ObserverUserException;

public class ObserverUserStrategyFindByAvailableStatusQuery extends
    ObserverUserFindStrategy
{
  /**
   * @throws a
   *           {@link ObserverUserException} on every call.
   */
  @Override
  public void runQuery(User anObserver, User anObservee)
  {
    // This find strategy cannot associate or disassociate users, so every call fails.
    throw new ObserverUserException("Operation is not supported by "
        + ObserverUserStrategyFindByAvailableStatusQuery.class.getName());
  }

  /**
   * Runs the query to find all the associates of the primary where the rows
   * are available.
   */
  @Override
  protected void executeQuery(Query aQuery) throws PersistenceException
  {
    // Only the available-status query is accepted, so the results are always limited to available
    // rows.
    if (aQuery instanceof ObserverFindByAvailableStatusQuery)
    {
      aQuery.run();
    }
    else
    {
      throw new ObserverUserException("Query is not of type "
          + ObserverFindByAvailableStatusQuery.class.getName());
    }
  }

  /**
   * @return a new instance of a new {@link ObserverFindByAvailableStatusQuery}.
   */
  @Override
  protected Query createQuery(User aPrimaryUser)
  {
    return new ObserverFindByAvailableStatusQuery(aPrimaryUser);
  }
}
