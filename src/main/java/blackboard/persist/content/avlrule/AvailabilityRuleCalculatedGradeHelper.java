package blackboard.persist.content.avlrule;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.gradebook2.GradeManagerFactory;

/**
 * Brings calculated grades up to date before availability rules that test grades are evaluated.
 * The grade manager recalculates only the grades marked as needing it.
 */
public final class AvailabilityRuleCalculatedGradeHelper
{
  /**
   * A single shared instance with no state; the private constructor leaves get() as the only way
   * to obtain it.
   */
  private static final AvailabilityRuleCalculatedGradeHelper INSTANCE = new AvailabilityRuleCalculatedGradeHelper();

  private AvailabilityRuleCalculatedGradeHelper()
  {
  }

  public static AvailabilityRuleCalculatedGradeHelper get()
  {
    return INSTANCE;
  }

  public void refreshGradesIfNeeded(Id courseMembershipId, Id courseId) throws PersistenceException
  {
    // The grade manager takes the course first and the membership second, the reverse of this
    // method's parameters.
    GradeManagerFactory.getInstance().refreshCalculatedGrades(courseId, courseMembershipId);
  }

  /**
   * Does nothing when the user is not a member of the course.
   */
  public void refreshGradesIfNeededByUserId(Id userId, Id courseId) throws PersistenceException
  {
    try
    {
      // loadByCourseAndUserId throws KeyNotFoundException when the user has no membership, which
      // the catch below absorbs.
      Id membershipId = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, userId).getId();
      refreshGradesIfNeeded(membershipId, courseId);
    }
    catch (KeyNotFoundException e)
    {
      // not a member: no grades to refresh
    }
  }

  public void refreshGradesIfNeededByUserAndContentId(Id userId, Id contentId) throws PersistenceException
  {
    // The course lookup runs before the try in refreshGradesIfNeededByUserId, so a failure to load
    // the content still propagates.
    refreshGradesIfNeededByUserId(userId, loadCourseId(contentId));
  }

  public void refreshGradesIfNeededByContentId(Id courseMembershipId, Id contentId) throws PersistenceException
  {
    // The caller supplies the membership id, so no membership lookup is needed.
    refreshGradesIfNeeded(courseMembershipId, loadCourseId(contentId));
  }

  public void refreshGradesForAllMembersByContentId(Id contentId) throws PersistenceException
  {
    // Passes no membership, so the refresh covers the whole course.
    GradeManagerFactory.getInstance().refreshCalculatedGrades(loadCourseId(contentId));
  }

  /**
   * Loads the whole content item only to read its course id.
   */
  private static Id loadCourseId(Id contentId) throws PersistenceException
  {
    Content content = ContentDbLoader.Default.getInstance().loadById(contentId);
    return content.getCourseId();
  }
}
