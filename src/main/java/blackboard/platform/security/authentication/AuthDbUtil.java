/*
 * Records the current time as the last log-in date of the user found by user name. Any failure,
 * including a null user, is caught here and logged, never thrown to the caller.
 */
package blackboard.platform.security.authentication;

import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersisterEx;
import blackboard.platform.log.LogServiceFactory;

import java.util.Calendar;

/**
 * Database updates that follow a successful log-in.
 */
class AuthDbUtil
{
  static void updateLastLoginTime(String userName)
  {
    try
    {
      User user = UserDbLoader.Default.getInstance().loadByUserName(userName);
      UserDbPersisterEx.Default_2.getInstance().updateLastLoginDate(user.getId(), Calendar.getInstance());
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Could not record the last log-in of " + userName, e);
    }
  }
}
