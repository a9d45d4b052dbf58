package blackboard.persist.user.observer;

import blackboard.data.user.User;

/**
 * A user observing others (a parent account).
 */
public class Observer implements ObserverType
{
  /**
   * The observing user is fixed at construction.
   */
  private final User _user;

  public Observer(User user)
  {
    _user = user;
  }

  @Override
  public User user()
  {
    return _user;
  }
}
