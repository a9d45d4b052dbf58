package blackboard.persist.user.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.security.SecurityUtil;

/**
 * Helper for determining whether a user or membership that is currently being operated on should be considered a guest
 */
public class GuestUtil
{
  /**
   * Answer whether the user or membership should be considered a guest in general
   * @param user user that is currently being operated on
   * @param membership membership that is currently being operated on in the course context
   * @return true if the user or membership should be considered a guest in general
   */
  public static boolean isGuest(User user, CourseMembership membership)
  {
    // With no membership the user's system role decides, and a null user counts as a guest; with a
    // membership only the course role decides, even for a system guest.
    return (membership == null && (user == null || user.getSystemRole() == User.SystemRole.GUEST))
        || (membership != null && RoleUtil.isGuestRole(membership.getRole()));
  }

  /**
   * answer whether the current user and course membership should be considered to be in a state of guest access in a course
   * @return true if the current context has a role of guest or if there is no membership and the user
   * does not have the entitlement to view course content (these latter users are considered the same as guests)
   */
  public static boolean isGuestInCourseAccessContext()
  {
    // Reads the request context, so this only gives a meaningful answer on a thread that has one;
    // the context user must not be null, since its system role is read directly.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    blackboard.data.course.CourseMembership cm = ctx.getCourseMembership();
    blackboard.data.user.User user = ctx.getUser();
    // A user with no membership who lacks the view-course-content entitlement is treated the same
    // as a guest.
    boolean isGuest = user.getSystemRole() == User.SystemRole.GUEST || isGuest(user, cm) ||
    	         (null == cm &&
    	        	 !SecurityUtil.userHasEntitlement(CourseEntitlement.VIEW_COURSE_CONTENT.getEntitlementUid()));
    return isGuest;
  }
}
