package blackboard.platform.batch.userenroll;

import blackboard.data.user.User;
import blackboard.persist.Id;

/**
 * What the user enrolment helper keeps across the rows of one feed: the course (or organization)
 * enrolled into and the user of the row being processed.
 */
public class BatchUserEnrollmentExtraInfo
{
  private final Id _courseId;
  private final boolean _isOrg;
  /**
   * Mutable and kept across rows, so it holds whatever was last set until replaced; null before
   * the first set.
   */
  private User _cachedUser;

  public BatchUserEnrollmentExtraInfo(Id courseId, boolean isOrg)
  {
    _courseId = courseId;
    _isOrg = isOrg;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public boolean isOrg()
  {
    return _isOrg;
  }

  public User getCachedUser()
  {
    return _cachedUser;
  }

  public void setCachedUser(User cachedUser)
  {
    _cachedUser = cachedUser;
  }
}
