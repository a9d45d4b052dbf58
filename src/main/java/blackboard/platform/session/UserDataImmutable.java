package blackboard.platform.session;

import java.io.Serializable;

/**
 * A utility class used to hold an immutable serializable object for which
 * no copies need to made for a user session scope.
 *
 */
public final class UserDataImmutable
{
  /**
   * Held as given and never copied; the caller must not change the object after wrapping it.
   */
  private Serializable _object;

  public UserDataImmutable(Serializable obj)
  {
    _object = obj;
  }

  public Serializable getImmutableObject()
  {
    return _object;
  }
}
