/*
 * Role lists and entitlement identifiers that plug-in code uses to decide who may manage content
 * and who may install plug-ins.
 */
package blackboard.platform.plugin;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.course.CourseEntitlement;

/**
 * Plugin Module Constants.
 */
@PublicAPI
public final class PlugInConstants
{
  /**
   * System roles allowed to work with plug-in content.
   */
  public static final User.SystemRole[] CONTENT_SYS_ALLOWED_ROLES = 
    { User.SystemRole.SYSTEM_ADMIN, User.SystemRole.SYSTEM_SUPPORT, User.SystemRole.ACCOUNT_ADMIN, User.SystemRole.COURSE_CREATOR };

  /**
   * Course roles allowed to work with plug-in content in a course.
   */
  public static final CourseMembership.Role[] CONTENT_COURSE_ALLOWED_ROLES = 
    { CourseMembership.Role.INSTRUCTOR, CourseMembership.Role.TEACHING_ASSISTANT, CourseMembership.Role.COURSE_BUILDER };
  
  /**
   * Only system administrators are listed for installing plug-ins.
   */
  public static final User.SystemRole[] INSTALL_SYS_ALLOWED_ROLES =
    { User.SystemRole.SYSTEM_ADMIN};

  /**
   * These entitlement UIDs are read once from CourseEntitlement when the class initializes.
   * SYSTEM_ADMIN_VIEW and COURSE_VIEW are literal strings instead.
   */
  public static final String VIEW_COURSE_CONTENT = CourseEntitlement.VIEW_COURSE_CONTENT.getEntitlementUid();
  public static final String CREATE_COURSE_CONTENT= CourseEntitlement.CREATE_COURSE_CONTENT.getEntitlementUid();
  public static final String DELETE_COURSE_CONTENT = CourseEntitlement.DELETE_COURSE_CONTENT.getEntitlementUid();
  public static final String MODIFY_COURSE_CONTENT = CourseEntitlement.MODIFY_COURSE_CONTENT.getEntitlementUid();
  public static final String CONFIGURE_COURSE_AREAS= CourseEntitlement.CONFIGURE_COURSE_AREAS.getEntitlementUid();
  public static final String SYSTEM_ADMIN_VIEW = "system.administration.top.VIEW";
  public static final String COURSE_VIEW = "course.VIEW";
  public static final String COURSE_CONTROL_PANEL_VIEW = CourseEntitlement.VIEW_COURSE_CONTROL_PANEL.getEntitlementUid();
}
