package blackboard.persist.user.observer.impl;

/**
 * Creates the find strategies that return associated users as {@link blackboard.data.user.User}s.
 */
class ObserverUserStrategyExecutor
{
  /**
   * Returns a new strategy on every call; nothing is cached.
   */
  static ObserverUserFindStrategy newUserFindByAllStatusQuery()
  {
    return new ObserverUserStrategyFindByAllStatusQuery();
  }

  static ObserverUserFindStrategy newUserFindByAvailableStatusQuery()
  {
    return new ObserverUserStrategyFindByAvailableStatusQuery();
  }
}
