package blackboard.platform.gradebook2;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradeDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * GradebookSecurityUtil provides entitlement and course checks that are common to all gradebook security aware classes.
 * Gradebook security aware classes are defined to be anything that accesses gradebook data. Gradable items, categories,
 * attempts, and grade data are all considered gradebook data.
 */
public final class GradebookSecurityUtil
{
  public static final String COURSE_GRADEBOOK_MODIFY_ENTITLEMENT = "course.gradebook.MODIFY";

  public static final String DEANONYMIZE_COLUMN_ENTITLEMENT = "course.gradebook-deanonymize.EXECUTE";

  public static final String RECONCILE_GRADES_ENTITLEMENT = "course.gradebook-reconcile.EXECUTE";

  public static final String COURSE_USER_GRADES_VIEW = "course.user.grades.VIEW";

  public static final String CONFIGURE_DELEGATED_GRADING_ENTITLEMENT = "course.gradebook-delegate-config.MODIFY";
  public static final String COURSE_GRADEBOOK_VIEW_ENTITLEMENT = "course.gradebook.VIEW";
  public static final String OBSERVER_GRADEBOOK_VIEW_ENTITLEMENT = "observer.gradebook.VIEW";

  private GradebookSecurityUtil()
  {
  }

  /**
   * Confirm that the user has permission to modify a given gradebook item. Security is checked in 2 parts: 1) check
   * for the entitlement and 2) check that the given gradebook item belongs to the current course.
   */
  public static void checkCanModifyItem(GradableItem item) throws BbSecurityException
  {
    // The entitlement is checked before the course comparison, so a user without modify rights is
    // refused without the item's course being read.
    SecurityUtil.checkEntitlement(COURSE_GRADEBOOK_MODIFY_ENTITLEMENT);

    Id currentCourseId = ContextManagerFactory.getInstance().getContext().getCourseId();
    // Comparing from the item side means an item with a null course id throws NullPointerException
    // rather than BbSecurityException; a null context course id simply fails the match.
    if (!item.getCourseId().equals(currentCourseId))
    {
      throw new BbSecurityException("Attempting to alter grades from another course");
    }
  }

  /**
   * Rejects the change unless the item and the membership both belong to the course in the current
   * context, so ids taken from another course cannot be used here.
   */
  public static void checkCanModifyGrade(Id gradableItemId, Id courseMembershipId) throws BbSecurityException
  {
    SecurityUtil.checkEntitlement(COURSE_GRADEBOOK_MODIFY_ENTITLEMENT);

    Id currentCourseId = ContextManagerFactory.getInstance().getContext().getCourseId();
    // The three ids are validated together as one combination, not one at a time.
    if (!GradeDAO.get().isValidCombination(currentCourseId, gradableItemId, courseMembershipId))
    {
      throw new BbSecurityException("Attempting to alter grades from another course");
    }
  }

  /**
   * Only runs the combination test, with no entitlement check and no exception, for callers that
   * pass their own course id.
   */
  public static boolean isValidCombination(Id courseId, Id gradableItemId, Id courseMembershipId)
  {
    return GradeDAO.get().isValidCombination(courseId, gradableItemId, courseMembershipId);
  }

  public static boolean userHasFullGradebookAccess()
  {
    return SecurityUtil.userHasEntitlement(COURSE_GRADEBOOK_MODIFY_ENTITLEMENT);
  }

  public static boolean userCanDeAnonymizeColumns()
  {
    return SecurityUtil.userHasEntitlement(DEANONYMIZE_COLUMN_ENTITLEMENT);
  }

  public static boolean userCanConfigureDelegatedGrading()
  {
    return SecurityUtil.userHasEntitlement(CONFIGURE_DELEGATED_GRADING_ENTITLEMENT);
  }

  public static boolean userCanViewGradebook()
  {
    return SecurityUtil.userHasEntitlement(COURSE_GRADEBOOK_VIEW_ENTITLEMENT);
  }

  public static boolean userCanReconcileGrades()
  {
    return SecurityUtil.userHasEntitlement(RECONCILE_GRADES_ENTITLEMENT);
  }

  /**
   * When doCheck is false nothing is checked and the method returns normally; callers use this to
   * switch enforcement off.
   */
  private static void conditionallyCheckEntitlement(boolean doCheck, String entitlement)
    throws BbSecurityException
  {
    // Throws a BbSecurityException with no message, unlike the course checks above, which give a
    // reason.
    if (doCheck && !SecurityUtil.userHasEntitlement(entitlement))
      throw new BbSecurityException();
  }

  /**
   * If doCheck is true, this method checks for the full access entitlement and throws BbSecurityException if the
   * entitlement isn't present for the user. Otherwise, no check is performed.
   * 
   * @param doCheck
   * @throws BbSecurityException
   */
  public static void checkFullGradebookAccess(boolean doCheck) throws BbSecurityException
  {
    conditionallyCheckEntitlement(doCheck, COURSE_GRADEBOOK_MODIFY_ENTITLEMENT);
  }

  /**
   * If doCheck is true, this method checks for the de-anonymize entitlement and throws BbSecurityException if the
   * entitlement isn't present for the user. Otherwise, no check is performed.
   * 
   * @param doCheck
   * @throws BbSecurityException
   */
  public static void checkDeAnonymizeAccess(boolean doCheck) throws BbSecurityException
  {
    conditionallyCheckEntitlement(doCheck, DEANONYMIZE_COLUMN_ENTITLEMENT);
  }

  /**
   * If doCheck is true, this method checks for the reconcile grading entitlement and throws BbSecurityException if the
   * entitlement isn't present for the user. Otherwise, no check is performed.
   * 
   * @param doCheck
   * @throws BbSecurityException
   */
  public static void checkReconcileGradesAccess(boolean doCheck) throws BbSecurityException
  {
    conditionallyCheckEntitlement(doCheck, RECONCILE_GRADES_ENTITLEMENT);
  }

  /**
   * If doCheck is true, this method checks for the configure delegated grading entitlement and throws
   * BbSecurityException if the entitlement isn't present for the user. Otherwise, no check is performed.
   * 
   * @param doCheck
   * @throws BbSecurityException
   */
  public static void checkCanConfigureDelegatedGrading(boolean doCheck) throws BbSecurityException
  {
    conditionallyCheckEntitlement(doCheck, CONFIGURE_DELEGATED_GRADING_ENTITLEMENT);
  }

  /**
   * Passes with either the modify entitlement or the user-grades view entitlement, so it is looser
   * than checkFullGradebookAccess.
   */
  public static void checkCanViewUsersGrades(boolean doCheck) throws BbSecurityException
  {
    if (doCheck && !userCanViewUsersGrades())
      throw new BbSecurityException();
  }

  public static boolean userCanViewUsersGrades()
  {
    // Full gradebook access implies being able to view users' grades, so the second lookup only
    // runs when modify is missing.
    return userHasFullGradebookAccess() || SecurityUtil.userHasEntitlement(COURSE_USER_GRADES_VIEW);
  }

  public static void checkCanViewGradebook(boolean doCheck) throws BbSecurityException
  {
    conditionallyCheckEntitlement(doCheck, COURSE_GRADEBOOK_VIEW_ENTITLEMENT);
  }

  /**
   * If the given user can reconcile grades then this method will return true. The user's course membership is loaded
   * so the entitlement is checked in the context of that membership. The result is cached on the current context.
   * 
   * @param graderId
   *          the userId of the grader
   * @param courseId
   *          the course of the gradebook we need to check
   * @return true when the user should be allowed to reconcile the given course's gradebook, false on error or no access
   *         due to entitlement
   * @throws NullPointerException
   *           when either graderId or courseId are null
   */
  public static boolean userCanReconcileGrades(Id graderId, Id courseId)
  {
    Preconditions
        .checkNotNull(graderId, "graderId must not be null");
    Preconditions.checkNotNull(courseId, "courseId must not be null");

    // Check to see if we already have the result in this request
    final String key = GradebookSecurityUtil.class.getSimpleName() + graderId.toExternalString()
        + courseId.toExternalString();
    // The cache lives on the request context, so the stored answer is dropped when the request
    // ends and is never shared across requests.
    final Context context = ContextManagerFactory.getInstance().getContext();
    // The key joins the class name with both external ids, so each grader and course pair gets its
    // own entry.
    final Boolean res = (Boolean) context.getAttribute(key);
    // Both true and false results are cached, so an entitlement change made during the request is
    // not seen afterwards.
    if (res != null) {
      // the result is already set as the context attribute
      return res.booleanValue();
    }

    // Check if user has entitlement
    final Entitlement entitlement = new Entitlement(GradebookSecurityUtil.RECONCILE_GRADES_ENTITLEMENT);
    try {
      // The entitlement is judged against the grader's membership in the given course, not against
      // the current context user.
      final CourseMembership courseMembership = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(
          courseId, graderId);
      final User user = UserDbLoader.Default.getInstance().loadById(graderId);
      final boolean result = SecurityUtil.userHasEntitlement(user, courseMembership, entitlement);
      // set the result on the context so we don't re-lookup for the same courseId and grader in this request
      context.setAttribute(key, result);
      // Only successful lookups are cached; a persistence failure is not stored, so a later call
      // in the same request tries the load again.
      return result;
    }
    catch (PersistenceException e) {
      LogServiceFactory.getInstance().logError(
          "Failed to load user/membership for " + graderId.toExternalString() + " in " + courseId.toExternalString(), e);
      // A load failure is logged and treated as no access.
      return false;
    }
  }

  /**
   * Checks whether a user can see an users attempt details. Only the user the attempt's grade belongs to is allowed.
   * 
   * @param attemptId
   *          the attempt to review
   * @param cm
   *          the user trying to review this attempt
   * @return true if the given user can review the attempt, false otherwise
   */
  public static boolean userCanReviewAttempt(Id attemptId, CourseMembership cm)
  {
    try
    {
      // The security check is skipped here on purpose, because the only rule applied is that the
      // grade belongs to the given membership.
      final GradeDetail grade = GradebookManagerFactory.getInstanceWithoutSecurityCheck()
          .getSuperLightGradeDetailByAttempt(attemptId);
      // Returns false for a null membership or a missing grade; the membership id is converted
      // with fixDataType before it is compared with the grade's course user id.
      return (null != cm) && (null != grade) && CourseUserInformation.fixDataType(cm.getId()).equals(grade.getCourseUserId());
    }
    catch (BbSecurityException e)
    {
      // The checked exception is wrapped, so callers see an unchecked RuntimeException.
      throw new RuntimeException(e);
    }
  }

  /**
   * Checks if the given CourseMembership can view the group's attempt details. Group membership is looked up here; if
   * it is already known use {@link #userCanReviewGroupAttempt(boolean, GroupAttempt, CourseMembership)} instead.
   * 
   * @param gAttempt
   *          the group attempt we are trying to access
   * @param cm
   *          the CourseMembership we are trying to see if it can access the given attempt
   * @return true when the user can see the given attempt details, false otherwise
   */
  public static boolean userCanReviewGroupAttempt(@Nullable GroupAttempt gAttempt, @Nullable CourseMembership cm)
  {
    // A null attempt or membership gives false before any group lookup is made.
    if (null != gAttempt && null != cm)
    {
      final boolean isMember = GroupDAO.get().belongsToCourseGroup(gAttempt.getGroupId(), cm.getId());
      return userCanReviewGroupAttempt(isMember, gAttempt, cm);
    }
    return false;
  }

  /**
   * Checks if the given CourseMembership can view the group's attempt details, given whether the user is already known
   * to be a member of the attempt's group.
   * 
   * @param isMember
   *          whether the user belongs to the attempt's group
   * @param gAttempt
   *          the group attempt we are trying to access
   * @param cm
   *          the CourseMembership we are trying to see if it can access the given attempt
   * @return true when the user can see the given attempt details, false otherwise
   */
  public static boolean userCanReviewGroupAttempt(boolean isMember, @Nullable GroupAttempt gAttempt,
      @Nullable CourseMembership cm)
  {
    if (null != gAttempt && null != cm)
    {
      // The submitter lookup uses the user id, while the group test uses the membership id.
      final boolean isSubmitter = GroupAttemptManagerFactory.getInstance().isUserMemberOfGroupAttempt(
          gAttempt.getId(), cm.getUserId());
      // If the user is the original submitter or the user belongs to the original submitter group we should
      // allow this user to see the attempt details
      return isMember || isSubmitter;
    }
    // A null attempt or membership gives false even when isMember is true.
    return false;
  }

  /**
   * Checks to ensure that the current course Id in the context is the same as the course the item being retrieved
   * belongs to.
   * 
   * @throws BbSecurityException
   */
  public static void confirmThatCourseMatchesContext(final Id attemptId) throws BbSecurityException
  {
    try
    {
      // An attempt id that cannot be found is reported as a security failure, so callers cannot
      // tell whether the id exists.
      AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
      confirmThatCourseMatchesContext(attempt);
    }
    catch (KeyNotFoundException kex)
    {
      // key not found
      throw new BbSecurityException();
    }
  }

  /**
   * Checks to ensure that the current course Id in the context is the same as the course the item being retrieved
   * belongs to.
   * 
   * @param ad
   *          the attemptDetail being checked
   * @throws BbSecurityException
   */
  public static void confirmThatCourseMatchesContext(AttemptDetail ad) throws BbSecurityException
  {
    // A null detail is passed on as a null item, so it also ends in BbSecurityException.
    GradableItem gradableItem = (null == ad) ? null : ad.getGradebookItem();
    confirmThatCourseMatchesContext(gradableItem);
  }

  /**
   * Checks to ensure that the current course Id in the context is the same as the course the item being retrieved
   * belongs to.
   * 
   * @param gradableItem
   *          the gradableItem being check
   * @throws BbSecurityException
   */
  public static void confirmThatCourseMatchesContext(GradableItem gradableItem) throws BbSecurityException
  {
    Id courseId = (null == gradableItem) ? null : gradableItem.getCourseId();
    doConfirmThatCourseMatchesContext(courseId);
  }

  private static void doConfirmThatCourseMatchesContext(Id courseId) throws BbSecurityException
  {
    final Context ctx = ContextManagerFactory.getInstance().getContext();

    // An invalid or null course id always throws; it never matches a context that has no course.
    if (Id.isValid(courseId) && courseId.equals(ctx.getCourseId()))
      return; // just return, no need to do the exception throw

    throw new BbSecurityException("Course in context does not match course for item being modified");
  }

}
