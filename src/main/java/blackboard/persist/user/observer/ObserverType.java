package blackboard.persist.user.observer;

import blackboard.data.user.User;

/**
 * One side of an observer association: an {@link Observer} or an {@link Observee}.
 */
public interface ObserverType
{
  /**
   * The user standing on this side of the association.
   */
  public User user();
}
