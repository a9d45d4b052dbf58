package blackboard.persist.user.observer;

import blackboard.persist.Id;

/**
 * A user as seen in observer associations.
 */
public interface ObserverUserType
{
  public Id getId();

  public String getUserName();
}
