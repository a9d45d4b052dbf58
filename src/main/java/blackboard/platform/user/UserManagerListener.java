package blackboard.platform.user;

import blackboard.data.user.User;

/**
 * Extension point "blackboard.platform.userManagerListener": told just before a user is deleted,
 * while the user's row still exists; throwing stops the delete.
 */
public interface UserManagerListener
{
  /**
   * Throw only when this user's deletion must not go ahead.
   */
  public void processImmediatePreUserDeletion(User user);
}
