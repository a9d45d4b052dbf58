/*
 * Static helpers that classify a row status number or a system role string, plus a count of a
 * user's course memberships that does not throw.
 */
package blackboard.persist.user.observer;

import blackboard.data.RowStatus;
import blackboard.data.user.User;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.log.LogServiceFactory;

/**
 * Rules on raw user columns used when observer lists are built straight from query rows.
 */
public class ObserverManagerHelper
{
  public static boolean isDeleted(int rowStatus)
  {
    // Compares the stored integer with enum ordinals, so reordering RowStatus would change these
    // results; SoftDelete and DeletePending both count as deleted.
    return rowStatus == RowStatus.SoftDelete.ordinal() || rowStatus == RowStatus.DeletePending.ordinal();
  }

  public static boolean isDisabled(int rowStatus)
  {
    return rowStatus == RowStatus.Disabled.ordinal();
  }

  public static boolean isObserver(String systemRole)
  {
    return User.SystemRole.OBSERVER.getIdentifier().equals(systemRole);
  }

  public static boolean canBeObservee(String systemRole)
  {
    // A null role is never an observee; otherwise any role outside NON_OBSERVEE_ROLE_IDENTIFIERS
    // qualifies.
    return systemRole != null && !ObserverUtil.NON_OBSERVEE_ROLE_IDENTIFIERS.contains(systemRole);
  }

  public static int getNumberEnrolledCourses(User user)
  {
    try
    {
      // Loads all memberships only to take their size. On any exception it logs the error and
      // returns 0, so 0 can also mean the count failed.
      return CourseMembershipDbLoader.Default.getInstance().loadByUserId(user.getId()).size();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Could not count the courses of " + user.getUserName(), e);
      return 0;
    }
  }
}
