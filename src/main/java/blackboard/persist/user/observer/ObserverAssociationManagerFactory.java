package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.observer.impl.ObserverUserStrategyLoadCurrentObserveeQuery;

import java.util.List;

/**
 * Hands out the lookups of observer associations used while building a request's context.
 */
public class ObserverAssociationManagerFactory
{
  /**
   * One shared manager is created when the class loads. It holds no fields and each call builds a
   * fresh query, so callers share no state through it.
   */
  private static final ObserverAssociationManager INSTANCE = new ObserverAssociationManager();

  public static ObserverAssociationManager getInstance()
  {
    return INSTANCE;
  }

  public static class ObserverAssociationManager
  {
    /**
     * @return the observee the observer currently looks at, as a list of at most one user
     */
    public List<User> loadCurrentObserveeAsList(User observer)
    {
      return new ObserverUserStrategyLoadCurrentObserveeQuery().runQueryForUser(observer);
    }

    public List<User> loadCurrentObserveeAsList(Id observerId)
    {
      return new ObserverUserStrategyLoadCurrentObserveeQuery().runQueryForUser(observerId);
    }
  }
}
