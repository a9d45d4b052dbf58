package blackboard.platform.batch.enroll;

import blackboard.data.user.User;

/**
 * This per-run state is passed to the helper as the extras object: the mode, the user from the
 * last row, and whether system availability may be overwritten.
 */
public class BatchEnrollmentExtraInfo
{
  private final boolean isOrg;
  private User cachedUser;
  private boolean systemAvailabilityOverride;

  public BatchEnrollmentExtraInfo(boolean isOrg)
  {
    this.cachedUser = null;
    this.isOrg = isOrg;
    this.systemAvailabilityOverride = false;
  }

  /**
   * @return the isOrg
   */
  public boolean isOrg()
  {
    return this.isOrg;
  }

  /**
   * @return the cachedUser
   */
  public User getCachedUser()
  {
    return this.cachedUser;
  }

  /**
   * @param cachedUser the cachedUser to set
   */

  public void setCachedUser(User cachedUser)
  {
    this.cachedUser = cachedUser;
  }

  /**
   * @return the systemAvailabilityOverride
   */
  public boolean isSystemAvailabilityOverride()
  {
    return this.systemAvailabilityOverride;
  }

  /**
   * @param systemAvailabilityOverride the systemAvailabilityOverride to set
   */

  public void setSystemAvailabilityOverride(boolean systemAvailabilityOverride)
  {
    // Once set to true it is never cleared in the shown code, so it stays on for later rows using
    // the same instance.
    this.systemAvailabilityOverride = systemAvailabilityOverride;
  }
}
