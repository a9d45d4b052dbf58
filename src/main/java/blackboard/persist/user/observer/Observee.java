package blackboard.persist.user.observer;

import blackboard.data.user.User;

/**
 * A user being observed, with the observer through whom it was loaded.
 */
public class Observee implements ObserverType
{
  private final User _user;
  /**
   * Unlike the user, the current observer can change after construction and is null until set.
   */
  private Observer _currentObserver;

  public Observee(User user)
  {
    _user = user;
  }

  @Override
  public User user()
  {
    return _user;
  }

  public Observer getCurrentObserver()
  {
    return _currentObserver;
  }

  public void setCurrentObserver(Observer currentObserver)
  {
    _currentObserver = currentObserver;
  }
}
