/*
 * Static permission checks for creating, viewing and editing group attempts, each judged against
 * the current request context. A check* method returns normally when access is allowed and throws
 * BbSecurityException otherwise, so callers run it before acting. Most checks first require the
 * context course to be available. Full gradebook access then grants entry, except in the view and
 * edit checks when the item hides attempts; after that, membership, review rights, delegated
 * grading or grading rights are tried in turn.
 */
package blackboard.platform.gradebook2;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseUtil;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Set;

public final class GradebookGroupSecurityUtils
{
  /**
   * The private constructor stops instantiation, since every member is static.
   */
  private GradebookGroupSecurityUtils()
  {

  }

  /**
   * Checks if the current user can create a group attempt.
   *
   * @throws BbSecurityException
   */
  public static void checkCanCreateGroupAttempt() throws BbSecurityException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Course availability is tested before any access rights, so even a user with full gradebook
    // access is refused in an unavailable course.
    if (!CourseUtil.isCourseAvailable(ctx.getCourse()))
    {
      throw new BbSecurityException("Course is unavailable");
    }
    if (GradebookSecurityUtil.userHasFullGradebookAccess())
    {
      return;
    }
    if (isUserAMemberOfGroupInContext())
    {
      return;
    }
    String errorMsg = "";
    // The message names the group's external id when the context has a group, and falls back to a
    // generic text when it does not.
    if (ctx.getGroup() != null)
    {
      errorMsg = String.format("Cannot create group attempt for group %s", ctx.getGroup().getId().toExternalString());
    }
    else
    {
      errorMsg = "Cannot create group attempt";
    }
    throw new BbSecurityException(errorMsg);
  }

  public static boolean isUserAMemberOfGroupInContext()
  {
    return isUserAMemberOfGroup(ContextManagerFactory.getInstance().getContext().getGroup());
  }

  public static boolean isUserAMemberOfGroup(Group group)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    CourseMembership courseMembershipOfCurrentUser = ctx.getCourseMembership();
    // Gives false when the context has no course membership or the group is null, and only
    // otherwise asks the group about the membership id.
    if (courseMembershipOfCurrentUser != null
        && group != null
        && group.isUserAMember(courseMembershipOfCurrentUser.getId()))
    {
      return true;
    }
    return false;
  }

  /**
   * Checks if the user has already created the maximum allowable number of group attempts.
   * <p>
   * You are exempted if you have full gradebook access.
   *
   * @param gradableItem
   * @param groupAssignment
   * @throws BbSecurityException
   */
  public static void checkMaxGroupAttemptReached(GradableItem gradableItem, GroupAssignment groupAssignment) throws BbSecurityException
  {
    // Full gradebook access skips the count entirely; for other users the DAO compares the
    // attempts of the group assignment with the item's maximum attempts.
    if (!GradebookSecurityUtil.userHasFullGradebookAccess()
        && GroupAttemptDAO.get().maxAttemptReached(groupAssignment.getId(), gradableItem.getMaxAttempts()))
    {
      throw new BbSecurityException("You have reached the maximum allowed group attempt amount.");
    }
  }

  /**
   * Checks if the user can view the group attempt.
   *
   * @param groupAttempt
   * @throws BbSecurityException
   */
  public static void checkCanViewGroupAttempt(GroupAttempt groupAttempt) throws BbSecurityException
  {
    Context context = ContextManagerFactory.getInstance().getContext();
    if (!CourseUtil.isCourseAvailable(context.getCourse()))
    {
      throw new BbSecurityException("Course is unavailable");
    }
    boolean hasFullAccess = GradebookSecurityUtil.userHasFullGradebookAccess();
    // Full access ends the check only while the item does not hide attempts; with hidden attempts,
    // even a full-access user must pass the review test below.
    if (hasFullAccess && !groupAttempt.getGradebookItem().isHideAttempt())
    {
      return;
    }
    CourseMembership cm = context.getCourseMembership();
    // The review decision is delegated with the context course membership, which may be null for a
    // user without one.
    if (GradebookSecurityUtil.userCanReviewGroupAttempt(groupAttempt, cm))
    {
      return;
    }
    throw new BbSecurityException(String.format("Cannot view group attempt %s", groupAttempt.getId().toExternalString()));
  }

  /**
   * Checks if the current user can edit the group attempt.
   *
   * @param groupAttempt
   * @throws BbSecurityException
   * @throws KeyNotFoundException
   * @throws PersistenceRuntimeException
   */
  public static void checkCanEditGroupAttempt(GroupAttempt groupAttempt) throws BbSecurityException, KeyNotFoundException, PersistenceRuntimeException
  {
    Context context = ContextManagerFactory.getInstance().getContext();
    if (!CourseUtil.isCourseAvailable(context.getCourse()))
    {
      throw new BbSecurityException("Course is unavailable");
    }
    boolean hasFullAccess = GradebookSecurityUtil.userHasFullGradebookAccess();
    GradableItem gradableItem = groupAttempt.getGradebookItem();
    if (hasFullAccess && !gradableItem.isHideAttempt())
    {
      return;
    }
    User currentUser = context.getUser();
    // When grading is delegated, the current user is accepted if their user id matches the user id
    // of any delegated grader of the item.
    if (gradableItem.isDelegatedGrading())
    {
      Set<DelegatedGrader> dgSet = gradableItem.getDelegatedGraders();
      for (DelegatedGrader dg : dgSet)
      {
        if (dg.getUserId().equals(currentUser.getId()))
        {
          return;
        }
      }
    }
    // Failing that, a user whom the score provider lets grade this item may edit.
    if (ScoreProviderHelper.getInstance().canCurrentUserGrade(gradableItem))
    {
      return;
    }
    // The group is loaded by the attempt's group id; a missing group raises KeyNotFoundException
    // out of this method instead of a security exception.
    if (isUserAMemberOfGroup(GroupDAO.get().loadById(groupAttempt.getGroupId())))
    {
      return;
    }
    throw new BbSecurityException(String.format("Cannot edit group attempt %s", groupAttempt.getId().toExternalString()));
  }

  /**
   * Checks if the current user can view the group attempts of the column.
   *
   * @param gItem
   * @throws BbSecurityException
   */
  public static void checkCanViewGroupAttempts(GradableItem gItem) throws BbSecurityException
  {
    // Unlike the single-attempt checks, there is no course availability test and no fallback: only
    // full access on an item that does not hide attempts passes.
    if (GradebookSecurityUtil.userHasFullGradebookAccess() && !gItem.isHideAttempt())
    {
      return;
    }
    throw new BbSecurityException(String.format("Cannot view group attempts associated with column %s", gItem.getId().toExternalString()));
  }
}
