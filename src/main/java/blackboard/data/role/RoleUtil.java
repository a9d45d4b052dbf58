/*
 * Static helpers for role lookups and checks. Two shared lookup tables convert between one-letter
 * identifiers and lower-case modifier role names in both directions; they are filled on first use
 * by either conversion method. The display-name methods fetch role records through the persistence
 * loaders and rethrow any failure as an unchecked exception. The remaining methods classify course
 * roles, decide whether a user is a system administrator from primary and secondary system roles,
 * find course roles holding given entitlements, pick a default instructor role for courses or
 * organizations, screen role ids for forbidden characters and test student membership.
 */
package blackboard.data.role;

import blackboard.base.NestedRuntimeException;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.RoleEntitlement;
import blackboard.platform.security.SystemRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.platform.security.persist.CourseRoleEntitlementDbLoader;
import blackboard.platform.security.persist.SystemRoleDbLoader;
import blackboard.util.StringUtil;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RoleUtil
{
  /**
   * These two tables are inverses of each other. Only initGbModifierRoles fills them, and it runs
   * when a lookup finds its own table empty.
   */
  public static final Hashtable<String, String> gbIdentifierToModifierRole = new Hashtable<String, String>();
  public static final Hashtable<String, String> gbModifierRoleToIdentifier = new Hashtable<String, String>();

  /**
   * The character class matches a backslash, percent, ampersand, hash, less-than, greater-than,
   * equals, plus, comma, double quote or single quote.
   */
  protected static final Pattern INVALID_CHARS = Pattern.compile("[\\\\%&#<>=+,\"']");
  /**
   * Puts the same six pairs into each table, one per direction, so a code and its name always map
   * back to each other.
   */
  private static void initGbModifierRoles()
  {
    gbIdentifierToModifierRole.put("B", "builder");
    gbIdentifierToModifierRole.put("G", "grader");
    gbIdentifierToModifierRole.put("P", "instructor");
    gbIdentifierToModifierRole.put("S", "student");
    gbIdentifierToModifierRole.put("T", "teaching_assistant");
    gbIdentifierToModifierRole.put("U", "guest");

    gbModifierRoleToIdentifier.put("builder", "B");
    gbModifierRoleToIdentifier.put("grader", "G");
    gbModifierRoleToIdentifier.put("instructor", "P");
    gbModifierRoleToIdentifier.put("student", "S");
    gbModifierRoleToIdentifier.put("teaching_assistant", "T");
    gbModifierRoleToIdentifier.put("guest", "U");
  }

  public static String getModifierRoleName(String roleIdentifier)
  {

    if (gbIdentifierToModifierRole.isEmpty()) initGbModifierRoles();
    String roleName = gbIdentifierToModifierRole.get(roleIdentifier);
    // Unknown codes pass through unchanged: "P" gives "instructor", but "X" gives "X".
    return StringUtil.isEmpty(roleName) ? roleIdentifier : roleName;
  }

  public static String getModifierRoleIdentifier(String roleName)
  {
    if (gbModifierRoleToIdentifier.isEmpty()) initGbModifierRoles();
    // The name is lower-cased before lookup, so "Instructor" and "INSTRUCTOR" both give "P".
    String roleIdentifier = gbModifierRoleToIdentifier.get(roleName == null ? null
        : roleName.toLowerCase());
    // A name with no matching code is returned as given, in its original case.
    return StringUtil.isEmpty(roleIdentifier) ? roleName : roleIdentifier;
  }

  /**
   * Get the system role name for the system role
   */
  public static String getSystemRoleName(User.SystemRole sysRole)
  {
    try
    {
      // Any exception from the loader, checked or not, reaches the caller wrapped in
      // NestedRuntimeException.
      SystemRole srd = SystemRoleDbLoader.Default.getInstance().loadBySystemRole(sysRole);
      return srd.getName();
    }
    catch (Exception e)
    {
      throw new NestedRuntimeException(e);
    }
  }

  /**
   * Get the display name for the institution role
   */
  @Deprecated
  public static String getInstRoleName(User.InstRole role)
  {
    try
    {
      // The record is found by the field name of the enum value. getRoleName then uses the stored
      // name as a key into the role resource bundle, so the result is localized.
      PortalRole pr = PortalRoleDbLoader.Default.getInstance().loadByRoleId(role.toFieldName());
      return pr.getRoleName();
    }
    catch (Exception e)
    {
      throw new NestedRuntimeException(e);
    }
  }

  /**
   * Get the display name for the CourseMembership.Role used for course role ids
   */
  public static String getCourseRoleName(CourseMembership.Role crsRole)
  {
    try
    {
      // The same CourseRole record holds both labels; this method returns the course label and
      // getOrgRoleName returns the organization label.
      CourseRole crd = CourseRoleDbLoader.Default.getInstance().loadByCourseRole(crsRole);
      return crd.getCourseName();
    }
    catch (Exception e)
    {
      throw new NestedRuntimeException(e);
    }
  }

  /**
   * Get the display name for the CourseMembership.Role used for org role ids
   */
  public static String getOrgRoleName(CourseMembership.Role crsRole)
  {
    try
    {
      CourseRole crd = CourseRoleDbLoader.Default.getInstance().loadByCourseRole(crsRole);
      return crd.getOrgName();
    }
    catch (Exception e)
    {
      throw new NestedRuntimeException(e);
    }
  }

  public static boolean isInstructorRole(CourseMembership.Role courseRole)
  {
    // This relies on the role's database record and its act-as-instructor flag, not on a fixed
    // constant, so any role with that flag set counts.
    return courseRole.getDbRole().isActAsInstructor();
  }

  public static boolean isTeachingAssistantRole(CourseMembership.Role courseRole)
  {
    // Only the built-in teaching assistant constant matches; a null role gives false.
    return courseRole != null && courseRole.equals(CourseMembership.Role.TEACHING_ASSISTANT);
  }

  /**
   * Checks if the specified course role can be deleted
   * 
   * @param courseRole
   * @return true if removable, false otherwise
   */
  public static boolean isRemovable(CourseMembership.Role courseRole)
  {
    CourseRole dbRole = courseRole.getDbRole();
    // A role with no database record is treated as not removable.
    if (dbRole == null) return false;
    return dbRole.isRemovable();
  }

  public static boolean isStudentRole(CourseMembership.Role courseRole)
  {
    // The call is made on the constant, so a null role gives false instead of an exception.
    return CourseMembership.Role.STUDENT.equals(courseRole);
  }

  public static boolean isGuestRole(CourseMembership.Role courseRole)
  {
    return CourseMembership.Role.GUEST.equals(courseRole);
  }

  /**
   * True for student and guest roles.
   */
  public static boolean shouldSeeActualEnrolledCourseName(CourseMembership.Role courseRole)
  {
    return isStudentRole(courseRole) || isGuestRole(courseRole);
  }

  public static boolean isUserSystemAdmin(User user)
  {
    // The primary role is checked first, so the secondary roles are loaded only when it is not an
    // administrator role.
    if (SystemRole.Ident.isSystemAdmin(user.getSystemRoleIdentifier()))
    {
      return true;
    }

    // Now check his/her secondary system roles for system admin
    try {
      // Secondary roles come from the default domain. If loading them fails, the error is logged
      // and the user is treated as a non-administrator.
      for (SystemRole role : DomainManagerFactory.getInstance().getDefaultDomainRolesForUser(user.getUserName()))
      {
        if (SystemRole.Ident.isSystemAdmin(role.getIdentifier()))
        {
          return true;
        }
      }

      return false;

    } catch (PersistenceException e) {
      LogServiceFactory.getInstance().logError("Could not load user's secondary system roles", e);

      // Assume not a system admin
      return false;
    }
  }
  
  public static boolean isUserSystemAdmin(List<User.SystemRole> systemRoles){
    // A null or empty list means no administrator role.
    if (systemRoles==null||systemRoles.size()<=0)
      return false;

    // Each enum value becomes its identifier string, and the check is handed to the array
    // overload.
    String[] systemRoleIds = systemRoles.stream().map(User.SystemRole::getIdentifier).toArray(String[]::new);
    return RoleUtil.isUserSystemAdmin(systemRoleIds);
  }

  public static boolean isUserSystemAdmin(String[] systemRoleIds) {
    if (systemRoleIds==null||systemRoleIds.length<=0){
      return false;
    }

    // Returns true at the first administrator identifier found, so the rest of the array is not
    // examined.
    for (String roleId : systemRoleIds) {
      if (SystemRole.Ident.isSystemAdmin(roleId)) {
        return true;
      }
    }

    return false;
  }

  public static Set<CourseMembership.Role> getAllCourseRolesWithEntitlement(String entitlemenUid)
  {
    // The single uid is put in a set so that the multi-entitlement query does the work.
    Set<String> entitlements = new HashSet<String>();
    entitlements.add(entitlemenUid);

    return getAllCourseRolesWithEntitlements(entitlements);
  }

  public static Set<CourseMembership.Role> getAllCourseRolesWithEntitlements(Set<String> entitlemenUids)
  {
    Set<CourseMembership.Role> roles = new HashSet<CourseMembership.Role>();
    CourseRoleEntitlementDbLoader loader;

    try
    {
      loader = CourseRoleEntitlementDbLoader.Default.getInstance();
      // One row comes back for each role-entitlement grant. Collecting the roles into a set
      // removes duplicates when one role holds several of the entitlements.
      List<RoleEntitlement> RoleEntitlements = loader.loadByEntitlementIds(entitlemenUids);
      for (RoleEntitlement role : RoleEntitlements)
      {
        roles.add(CourseMembership.Role.fromIdentifier(role.getRoleIdentifier()));
      }
    }
    catch (PersistenceException e)
    {
      // Load failures become unchecked, so callers never receive an empty set because of an error.
      throw new RuntimeException(e);
    }
    return roles;
  }

  public static CourseMembership.Role getDefaultInstructorRole(boolean isOrg)
  {
    CourseRole instructorRole = getDefaultCourseInstructor(isOrg);
    // Returns null when no instructor role fits; otherwise it converts the record to the enum
    // through its identifier.
    return instructorRole == null ? null : CourseMembership.Role.fromIdentifier(instructorRole.getIdentifier());
  }

  /**
   * Find the first Instructor role that is available to a course or an org
   * 
   * @param isOrg
   * @return the first course or org instructor role, or null if none is available
   */
  public static CourseRole getDefaultCourseInstructor(boolean isOrg)
  {
    try
    {
      // default course instructor is 'Instructor'
      CourseRole instructor = CourseRoleDbLoader.Default.getInstance().loadByCourseRole(CourseMembership.Role.INSTRUCTOR);
      CourseRole.RoleAvailability courseOrgFlag = instructor.getRoleAvailability();
      // Both fits either context, Organization fits only when isOrg is true, and Course fits only
      // when isOrg is false.
      if (courseOrgFlag == CourseRole.RoleAvailability.Both || (isOrg && courseOrgFlag == CourseRole.RoleAvailability.Organization) || (!isOrg && courseOrgFlag == CourseRole.RoleAvailability.Course))
      {
        return instructor;
      }

      // Fallback used when the built-in Instructor does not fit. It returns the first fitting role
      // in loader order and reaches the null return if none fits.
      List<CourseRole> allInstructorRoles = CourseRoleDbLoader.Default.getInstance().loadAllInstructorRoles();
      for (CourseRole instructorRole : allInstructorRoles)
      {
        courseOrgFlag = instructorRole.getRoleAvailability();
        if (courseOrgFlag == CourseRole.RoleAvailability.Both || (isOrg && courseOrgFlag == CourseRole.RoleAvailability.Organization) || (!isOrg && courseOrgFlag == CourseRole.RoleAvailability.Course))
        {
          return instructorRole;
        }
      }
    }
    catch (Exception e)
    {
      // Every failure, including those from the built-in lookup, is rethrown as RuntimeException.
      throw new RuntimeException(e);
    }
    return null;
  }
  
  /**
   * This method will validate a role id string against the invalid character pattern
   * @param inputStr the role id string to validate
   * @return true if the string does not contain one of the invalid characters
   */
  public static boolean isValidRoleId(String inputStr)
  {
    Matcher m = INVALID_CHARS.matcher(inputStr);

    // find() searches the whole string, so a single forbidden character anywhere fails: "TA_1" is
    // valid, but "a,b" is not.
    return !m.find();
  }
  
  public static boolean isStudentInCourse(Id userId, Id courseId)
  {
    boolean isStudent = false;

    try
    {
      CourseMembershipDbLoader loader = CourseMembershipDbLoader.Default.getInstance();
      // A failed load is logged with both external ids and gives false, the same answer as for a
      // non-student.
      CourseMembership cms = loader.loadByCourseAndUserId(courseId, userId);
      if (RoleUtil.isStudentRole(cms.getRole()))
      {
        isStudent = true;
      }
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError(
          "fail to load course membership:"+userId.getExternalString()+" "+courseId.getExternalString(), e);
      return false;
    }

    return isStudent;
  }

  public static boolean isStudentInCourse(CourseMembership cm)
  {
    // A null membership gives false.
    return null != cm && RoleUtil.isStudentRole(cm.getRole());
  }
}
