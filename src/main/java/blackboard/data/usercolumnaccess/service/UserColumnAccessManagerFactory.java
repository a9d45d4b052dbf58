package blackboard.data.usercolumnaccess.service;

import blackboard.data.usercolumnaccess.service.impl.UserColumnAccessManagerImpl;

/**
 * Holds the one UserColumnAccessManager built when the class loads.
 */
public final class UserColumnAccessManagerFactory
{
  /**
   * Built eagerly when the class loads, so getInstance needs no locking and always returns this
   * same object.
   */
  private static final UserColumnAccessManager _instance = new UserColumnAccessManagerImpl();

  private UserColumnAccessManagerFactory()
  {
  }

  public static UserColumnAccessManager getInstance()
  {
    return _instance;
  }
}
