/*
 * Subclasses supply the query for a primary user. This class runs it through the inherited
 * runQuery and reads its results with QueryLoader.
 */
package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.user.observer.ObserverDTO;
import blackboard.persist.user.observer.ObserverUserStrategy;

import java.util.List;

/**
 * A strategy that finds the users associated with a primary user.
 */
public abstract class ObserverUserFindStrategy extends ObserverUserStrategy
{
  protected abstract Query createQuery(User aPrimaryUser);

  public List<User> runQueryForUser(User aPrimaryUser)
  {
    return runQueryForResults(aPrimaryUser);
  }

  public List<ObserverDTO> runQueryForDTO(User aPrimaryUser)
  {
    return runQueryForResults(aPrimaryUser);
  }

  /**
   * The query must be a SelectQuery, or the cast throws ClassCastException. T is unchecked, so
   * callers must pick the public method whose element type matches what the query unmarshals.
   */
  private <T> List<T> runQueryForResults(User aPrimaryUser)
  {
    Query query = createQuery(aPrimaryUser);
    runQuery(query);
    return new QueryLoader<T>().getResults((SelectQuery) query);
  }
}
