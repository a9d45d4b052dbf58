/*
 * Defines course and organization permissions, each constant wrapping an entitlement uid in its
 * own EntitlementDelegate, which all IEntitlement methods forward to. The static helpers build on
 * these constants and pick between course-level and organization-level checks in one of three
 * ways: by Course.isOrganization(), by the course's service level, or by comparing a source string
 * with CourseTypes.COURSES.name(). A non-empty source that does not equal that name is treated as
 * an organization or club. An empty source means no check is made and no entitlement is returned.
 * Course-scoped checks read the current user from the ContextManagerFactory context.
 */
package blackboard.platform.course;

import blackboard.base.NestedRuntimeException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.user.User;
import blackboard.persist.CourseTypes;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.impl.EntitlementDelegate;
import blackboard.util.StringUtil;

/**
 *
 * Security items:
 *
 * PLEASE DO NOT ADD A SEPARATE ITEM THAT PROVIDES SOLELY A SUPERSET OF EXISTING
 * ITEMS. IF YOU NEED TO OVERLAP EXISTING ITEMS SIMPLY DO: if ENTITLEMENT1 or
 * ENTITLEMENT2 or ENTITLEMENT3
 */
public enum CourseEntitlement implements IEntitlement {

  MODIFY_COURSE("course.MODIFY"),
  MODIFY_COURSE_NAME("course.name.MODIFY"),
  VIEW_COURSE_CONTROL_PANEL("course.control_panel.VIEW"),
  CONFIGURE_COURSE_AREAS("course.configure-areas.EXECUTE"),
  MODIFY_COURSE_DESIGN("course.design.MODIFY"),
  ENROLL_USER("course.user-enroll.EXECUTE"),
  DASHBOARD_VIEW("course.performance.dashboard.VIEW"),
  MODIFY_GUEST_ACCESS("course.configure-guest-access.EXECUTE"),
  COURSE_USER_PROPERTIES_MODIFY("course.user.properties.MODIFY"),
  SELF_COURSE_USER_MODIFY("self.courseuser.MODIFY"),
  COURSE_CONFIGURE_TOOLS_EXECUTE("course.configure-tools.EXECUTE"),
  INVITE_USER_ENROLL_EXECUTE("course.invite-user-enroll.EXECUTE"),
  EXECUTE_QUICK_ENROLL("course.quick-enroll.EXECUTE"),
  VIEW_COURSE_ENTRY("course.entry.VIEW"),
  VIEW_UNAVAILABLE_COURSE("course.unavailable-course.VIEW"),
  VIEW_COURSE_CONTENT("course.content.VIEW"),
  CREATE_COURSE_CONTENT("course.content.CREATE"),
  MODIFY_COURSE_CONTENT("course.content.MODIFY"),
  DELETE_COURSE_CONTENT("course.content.DELETE"),
  COPY_COURSE_CONTENT("course.content-item.copy.EXECUTE"),
  VIEW_COURSE_CONTENT_REPORT("course.content.report.VIEW"),
  /**
   * Module-page constants reuse the content uids, so CREATE_COURSE_MODULE_PAGE and
   * CREATE_COURSE_CONTENT resolve to the same entitlement.
   */
  CREATE_COURSE_MODULE_PAGE("course.content.CREATE"),
  MODIFY_COURSE_MODULE_PAGE("course.content.MODIFY"),
  DELETE_COURSE_MODULE_PAGE("course.content.DELETE"),
  CREATE_SYSTEM_COURSE("system.course.CREATE"),
  CREATE_SYSTEM_ORG("system.org.CREATE"),
  MODIFY_SYSTEM_COURSE_PROPERTIES("system.course.properties.MODIFY"),
  MODIFY_SYSTEM_ORG_PROPERTIES("system.org.properties.MODIFY"),
  IMPORT_EXPORT_COURSE("system.course.import-export.VIEW"),
  IMPORT_EXPORT_ORG("system.org.import-export.VIEW"),
  ARCHIVE_RESTORE_COURSE("system.course.archive-restore.VIEW"),
  ARCHIVE_RESTORE_ORG("system.org.archive-restore.VIEW"),
  COURSE_EXPORT_EXECUTE("course.export.EXECUTE"),
  COURSE_ARCHIVE_EXECUTE("course.archive.EXECUTE"),
  COURSE_IMPORT_EXECUTE("course.import.EXECUTE"),
  COURSE_IMPORT_PACKAGE_EXECUTE("course.actions-import-package.EXECUTE"),
  COURSE_ORG_USER_ARCHIVE_EXECUTE("system.courseOrg.user.archive.EXECUTE"),
  COURSE_ORG_ADMIN_ARCHIVE_EXECUTE("system.courseOrg.admin.archive.EXECUTE"),
  DELETE_SYSTEM_COURSE("system.course.DELETE"),
  DELETE_SYSTEM_ORG("system.org.DELETE"),
  COURSE_VIEW("system.course.VIEW"),
  ORG_VIEW("system.org.VIEW"),
  MODIFY_SYSTEM_COURSE("system.course.MODIFY"),
  MODIFY_SYSTEM_ORG("system.org.MODIFY"),
  //Adaptive Release Entitlements
  VIEW_ADAPTIVE_RELEASE("course.adaptiverelease.VIEW"),
  CREATE_ADAPTIVE_RELEASE("course.adaptiverelease.CREATE"),
  MODIFY_ADAPTIVE_RELEASE("course.adaptiverelease.MODIFY"),
  DELETE_ADAPTIVE_RELEASE("course.adaptiverelease.DELETE"), //Assessments Entitlements

  VIEW_ASSESSMENT("course.assessment.VIEW"),
  EXECUTE_ASSESSMENT("course.assessment.EXECUTE"),
  MODIFY_ASSESSMENT("course.assessment.MODIFY"),
  DEPLOY_ASSESSMENT("course.content.assessment.deploy.EXECUTE"),
  DELETE_ASSESSMENT("course.assessment.DELETE"),
  CREATE_ASSESSMENT("course.assessment.CREATE"),

  //Learning Standards Entitlements
  CREATE_LEARNINGSTANDARDS_ALIGNMENT("course.learningstandards.alignment.CREATE"),

  COURSE_CONFIGURE_PROPERTIES_EXECUTE("course.configure-properties.EXECUTE"),
  COURSE_AVAILABILITY_MODIFY("course.availability.MODIFY"),
  COURSE_CONFIGURE_DURATION_EXECUTE("course.configure-duration.EXECUTE"),
  COURSE_ENROLLMENT_MODIFY("course.enrollment.MODIFY"),
  COURSE_LOCALE_MODIFY("course.locale.MODIFY"),
  COURSE_CATEGORIZE_MODIFY("course.categorize.EXECUTE"),
  COURSE_QUOTA_MODIFY("course.quota.MODIFY"),
  ORG_QUOTA_MODIFY("org.quota.MODIFY"),
  COURSE_ADD_STRUCTURE_EXECUTE("course.add.structure.EXECUTE"),
  COURSE_CHANGE_THEME_EXECUTE("course.change.theme.EXECUTE"),
  IMPERSONATE_USER("course.user-impersonate.EXECUTE"),

  ORG_ENROLLMENT_CREATE("org.enrollment.CREATE"),
  ORG_USER_MODIFY("org.user.MODIFY"),
  COURSE_USER_CREATE("course.user.CREATE"),
  COURSE_USER_MODIFY("course.user.MODIFY"),
  SYSTEM_ENROLLMENT_DELETE("system.enrollment.DELETE"),
  COURSE_USER_DELETE("course.user.DELETE"),
  ORG_ENROLLMENT_DELETE("org.enrollment.DELETE"),
  SYSTEM_USER_VIEW("system.user.VIEW"),
  COURSE_USER_VIEW("course.user.VIEW"),
  SYSTEM_USER_COURSE_ENROLLMENT_VIEW("system.user.course.enrollment.VIEW"),
  SYSTEM_USER_ORG_ENROLLMENT_VIEW("system.user.org.enrollment.VIEW"),
  COURSE_USERROLE_MODIFY("course.user-role.MODIFY"),
  SYSTEM_COURSEROLE_MANAGER_VIEW("system.courserole.manager.VIEW"),
  SYSTEM_COURSEROLE_DELETE("system.courserole.DELETE"),
  SYSTEM_COURSEROLE_CREATE("system.courserole.CREATE"),
  COURSE_COURSEAVAILABILITY_MODIFY("course.course-availability.MODIFY"),
  SYSTEM_ENROLLMENT_CREATE("system.enrollment.CREATE"),
  SYSTEM_ORG_USERLIST_VIEW("system.orguserlist.VIEW"),
  SYSTEM_COURSE_USERLIST_VIEW("system.courseuserlist.VIEW"),
  COURSE_DUE_DATE_EXCEPTION_MODIFY("course.duedate-exception.MODIFY"),
  COURSE_DUE_DATE_EXCEPTION_VIEW("course.duedate-exception.VIEW");

  //System-level entitlement uids returned by the category and availability lookups below.
  private static final String SYSTEM_COURSE_AVAIL_MODIFY = "system.course.availability.MODIFY";
  private static final String SYSTEM_COURSE_CAT_MODIFY = "admin.course.categorize.MODIFY";
  private static final String SYSTEM_ORG_AVAIL_MODIFY = "system.org.availability.MODIFY";
  private static final String SYSTEM_ORG_CAT_MODIFY = "admin.org.categorize.MODIFY";

  /**
   * Created once per constant when the enum initializes; every entitlement query for that constant
   * goes through it.
   */
  private final EntitlementDelegate _delegate;

  CourseEntitlement(String uid) {
    _delegate = new EntitlementDelegate(uid);
  }

  /**
   * This and the following overrides only forward to the delegate, so the entitlement behaviour is
   * defined entirely by EntitlementDelegate for the uid given at construction.
   */
  @Override
  public boolean isEntitled() {
    return _delegate.isEntitled();
  }

  @Override
  public void checkEntitlement() {
    _delegate.checkEntitlement();
  }

  @Override
  public void checkEntitlement(String errMsg) {
    _delegate.checkEntitlement(errMsg);
  }

  @Override
  public Entitlement getEntitlement() {
    return _delegate.getEntitlement();
  }

  @Override
  public String getEntitlementUid() {
    return _delegate.getEntitlementUid();
  }

  /**
   * Check whether the user, with the given course membership, has access to the course.
   */
  public static boolean hasCourseAccess(Course course, CourseMembership courseMembership, User user) {
    // Passes the arguments on in a different order (course, user, membership), as
    // NavigationApplicationUtil expects.
    return NavigationApplicationUtil.userHasAccess(course, user, courseMembership);
  }

  /**
   * Returns <code>true</code> if the context user has any of the following entitlements:
   * <p>
   * {@link #MODIFY_SYSTEM_COURSE_PROPERTIES} for a Course {@link #MODIFY_SYSTEM_ORG_PROPERTIES} for an Organization
   * {@link #COURSE_CONFIGURE_PROPERTIES_EXECUTE} with the current Course as the context Course
   */
  public static boolean canEditCourseProperties(Course course) throws KeyNotFoundException, PersistenceException {
    // The system-level check runs first, so the course-scoped lookup, which can throw
    // PersistenceException, is reached only when the system entitlement is missing.
    if (hasSystemModifyCoursePropertiesEntitlement(course)) {
      return true;
    } else {
      return hasModifyCoursePropertiesEntitlement(course);
    }
  }

  /**
   * Performs a check for the base entitlement needed to permit a user to edit a Course or Club (Organization)
   */
  public static boolean hasSystemModifyCoursePropertiesEntitlement(Course course) {
    // An organization is judged only against the org properties entitlement and a course only
    // against the course one; holding the other never grants access.
    if (course.isOrganization() && MODIFY_SYSTEM_ORG_PROPERTIES.isEntitled()) {
      return true;
    } else if (!course.isOrganization() && MODIFY_SYSTEM_COURSE_PROPERTIES.isEntitled()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Performs a check for the minimal entitlement needed to permit a user to edit a Course or Club (Organization)
   *
   * @throws PersistenceException
   */
  public static boolean hasModifyCoursePropertiesEntitlement(Course course) throws PersistenceException {
    // Requires a context to be set for the current request, because the user comes from it.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    User user = ctx.getUser();
    // Unlike isEntitled(), this check is scoped to the given course id, so configure-properties on
    // one course does not grant it on another.
    return SecurityUtil.userHasCourseEntitlement(user, course.getId(),
        COURSE_CONFIGURE_PROPERTIES_EXECUTE.getEntitlement());
  }

  public static void checkAddEntitlements(String source) throws Exception {
    // A null or empty source makes the method return without checking anything.
    if (StringUtil.notEmpty(source)) {
      // Uses an exact, case-sensitive match on the enum name; for example, "CLUBS" or any other
      // value applies the org create entitlement.
      if (source.equals(CourseTypes.COURSES.name())) {
        CourseEntitlement.CREATE_SYSTEM_COURSE.checkEntitlement();
      } else {
        CourseEntitlement.CREATE_SYSTEM_ORG.checkEntitlement();
      }
    }
  }

  /**
   * Returns the system category entitlement for the caller to test rather than applying it; the
   * course or org choice follows the same source rule as checkAddEntitlements.
   */
  public static Entitlement checkAssociateCategoryEntitlements(String source)
      throws Exception {
    if (StringUtil.notEmpty(source)) {
      if (source.equals(CourseTypes.COURSES.name())) {
        return new Entitlement(SYSTEM_COURSE_CAT_MODIFY);
      } else {
        return new Entitlement(SYSTEM_ORG_CAT_MODIFY);
      }
    }

    // Callers receive null when the source is empty and must handle it before testing the result.
    return null;
  }

  /**
   * Same shape as the category lookup, but yields the system availability entitlement;
   * hasSystemOrCourseModifyAvailabilityEntitlement relies on it.
   */
  public static Entitlement checkCourseAvailabilityEntitlements(String source)
      throws Exception {
    if (StringUtil.notEmpty(source)) {
      if (source.equals(CourseTypes.COURSES.name())) {
        return new Entitlement(SYSTEM_COURSE_AVAIL_MODIFY);
      } else {
        return new Entitlement(SYSTEM_ORG_AVAIL_MODIFY);
      }
    }

    return null;
  }

  /**
   * Mirrors checkAddEntitlements but applies the system properties-modify entitlements for courses
   * or orgs.
   */
  public static void checkModifyEntitlements(String source) throws Exception {
    if (StringUtil.notEmpty(source)) {
      if (source.equals(CourseTypes.COURSES.name())) {
        CourseEntitlement.MODIFY_SYSTEM_COURSE_PROPERTIES.checkEntitlement();
      } else {
        CourseEntitlement.MODIFY_SYSTEM_ORG_PROPERTIES.checkEntitlement();
      }
    }
  }

  /**
   * @note Allow a Course administrator to edit a Course even if they lack the relevant system entitlement, if they do
   * hold the specific entitlement being checked for.
   */
  public static boolean hasSystemModifyOrSpecificCourseEntitlement(Course course,
      CourseEntitlement crsEntitlement) throws PersistenceException {
    // Grants access when the system properties entitlement is held, or when the user has both the
    // course-scoped configure-properties entitlement and the given specific one. For example, a
    // course admin with configure-properties on this course and COURSE_LOCALE_MODIFY passes
    // without any system entitlement.
    return hasSystemModifyCoursePropertiesEntitlement(course)
        || (hasModifyCoursePropertiesEntitlement(course) && crsEntitlement.isEntitled());

  }

  public static boolean hasSystemOrCourseModifyAvailabilityEntitlement(Course course) throws Exception {
    try {
      // Every service level except COMMUNITY counts as a course here; this is a different test
      // from the isOrganization() check used by the other helpers.
      boolean isCourse = (course.getServiceLevelType() != Course.ServiceLevel.COMMUNITY);
      String sourceName = isCourse ? CourseTypes.COURSES.name() : CourseTypes.CLUBS.name();
      // The source name is never empty at this point, so the lookup always returns a non-null
      // entitlement.
      Entitlement courseAvailabilityEntitlement = checkCourseAvailabilityEntitlements(sourceName);
      // Either the system availability entitlement for the course type or
      // course.availability.MODIFY is enough.
      if (SecurityUtil.userHasEntitlement(courseAvailabilityEntitlement) ||
          SecurityUtil.userHasEntitlement(CourseEntitlement.COURSE_AVAILABILITY_MODIFY.getEntitlement())) {
        return true;
      }
    } catch (Exception ex) {
      // Any failure, whether in the lookup or in either entitlement test, ends up here and is
      // rethrown with the course title and user name for diagnosis.
      Context ctx = ContextManagerFactory.getInstance().getContext();
      User user = ctx.getUser();
      String userName = null;
      // With no context user the message shows "(Not found)" instead of a name.
      if (user != null) {
        userName = user.getUserName();
      }
      StringBuilder errorMessage = new StringBuilder();
      errorMessage.append("Exception occurred determining course availability requirements for ")
          .append(course.getDisplayTitle())
          .append(" and user ")
          .append(StringUtil.isEmpty(userName) ? "(Not found)" : userName);
      throw new NestedRuntimeException(errorMessage.toString(), ex);
    }
    // Reached only when neither entitlement is held and nothing threw.
    return false;
  }
}
