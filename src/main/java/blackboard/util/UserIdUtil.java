/*
 * Maps a username or a course membership id to the user's external id string. Both methods return
 * null when the record is missing. On any other persistence failure they also return null, after
 * logging the error with the key that was looked up.
 */
package blackboard.util;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.log.LogServiceFactory;

public class UserIdUtil
{
  /**
   * A KeyNotFoundException gives null without logging; other PersistenceExceptions are logged and
   * also give null.
   */
  public static final String getUserIdStrByUsername(String username)
  {
    String externalUserId = null;

    try
    {
      User user = UserDbLoader.Default.getInstance().loadByUserName(username);
      externalUserId = user.getId().getExternalString();
    }
    catch(KeyNotFoundException e)
    {
      // not found -- fall through and return null
    }
    catch(PersistenceException pe)
    {
      LogServiceFactory.getInstance().logError(
          "An error occurred while loading user with username [" + username + "].", pe);
    }

    return externalUserId;
  }

  public static final String getUserIdStrByCourseMembership(Id courseUserId)
  {
    String externalUserId = null;

    try
    {
      // Only the user id is loaded, not the full membership, and it is converted to its external
      // string form.
      externalUserId = CourseMembershipDbLoader.Default.getInstance().loadUserIdByCourseMembershipId(
          courseUserId).getExternalString();
    }
    catch(KeyNotFoundException e)
    {
      // not found -- fall through and return null
    }
    catch(PersistenceException pe)
    {
      LogServiceFactory.getInstance().logError(
          "An error occurred while loading course membership for user with course user id [" + courseUserId + "].", pe);
    }

    return externalUserId;
  }
}
