/*
 * Loads a user's course and organization lists and memberships from the database and caches them
 * as request attributes, so that later calls in the same request reuse them instead of loading
 * again. The role methods (student, teaching assistant, builder, grader, instructor, guest, custom
 * role) each fetch a list cached under a role-specific block key, then fetch the shared membership
 * list and wrap the courses in a FilteringIterator. That iterator narrows the courses to those
 * where the user holds that role, adding availability and duration filters depending on flags or
 * role entitlements. Course lists may be limited to courses the portal module shows and reordered
 * by a saved comma-separated sequence of course ids.
 */
package blackboard.portal.servlet;

import blackboard.base.FilteringIterator;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.security.CourseRole;
import blackboard.portal.data.Module;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class CMSCourseUtil
{
  /**
   * Prefix of the request attribute key for the unfiltered list in getCourseOrgList(userId,
   * request, maxCourses); the user's external id is appended, but the limit is not, so the first
   * call in a request decides the cached list.
   */
  private static final String COURSE_LIST_TOKEN_STUB = "blackboard.webapps.portal.CMSDataUtil:CourseList";

  /**
   * Prefix of the request attribute key for the membership list; the user's external id is
   * appended, and all role methods share that one cached list.
   */
  private static final String COURSE_MEMBERSHIP_LIST_TOKEN_STUB = "blackboard.webapps.portal.CMSDataUtil:CourseMembershipList";

  /**
   * Block keys for custom roles use this same text followed by the role identifier, as
   * getCoursesCustomRole builds them.
   */
  public static final String CUSTOM_ROLE = "CustomRole";

  /**
   * Gets the course list cached under the student block key for this service level and user, then
   * applies the student filters through getCoursesOrgsListEnrolledIn.
   */
  public static Iterator<Course> getCoursesEnrolledIn(Id userId, boolean availOnly, ServletRequest request, boolean isObserver, Course.ServiceLevel serviceLevel)
    throws KeyNotFoundException, PersistenceException
  {
    List courses = getCourseOrgList(userId, serviceLevel, request, getBlockKey(serviceLevel, CourseRole.Ident.Student.name(), userId));

    return getCoursesOrgsListEnrolledIn(userId, serviceLevel, request, courses, availOnly, isObserver);
  }

  public static Iterator<Course> getCoursesOrgsListEnrolledIn(Id userId, Course.ServiceLevel serviceLevel, ServletRequest request, List<Course> courses, boolean availOnly, boolean isObserver)
    throws KeyNotFoundException, PersistenceException
  {
    // Memberships come from the request cache when present; the role, duration, direct-enrollment
    // and name-change filters all read this list.
    List memberships = getCourseOrgMembershipList(userId, request);

    FilteringIterator itr = new FilteringIterator(courses.iterator());
    // Availability and date-window filters are added only when availOnly is set; the window is
    // checked against the current time and the user's memberships.
    if (availOnly) {
      itr.addFilter(Course.createAvailabilityFilter(true));
      itr.addFilter(Course.createDurationFilter(new Date(), memberships));
    }
    // The observer-access filter is added only for observer views.
    if (isObserver) {
      itr.addFilter(Course.createObserverAccessFilter(true));
    }
    itr.addFilter(Course.createServiceLevelFilter(serviceLevel));
    itr.addFilter(Course.createMembershipRoleFilter(memberships, CourseMembership.Role.STUDENT, true));
    itr.addFilter(Course.createDirectEnrollmentFilter(memberships));
    itr.addFilter(Course.createChangeCourseNameFilter(memberships));

    return itr;
  }

  /**
   * Builds the cache key as field name, underscore, role, then external id with no separator
   * between the last two; for field name F, role Student and id U the key is "F_StudentU".
   */
  public static String getBlockKey(Course.ServiceLevel serviceLevel, String role, Id userId)
  {
    return new StringBuilder().append(serviceLevel.toFieldName()).append("_").append(role).append(userId.toExternalString()).toString();
  }

  /**
   * Same as the five-argument enrolled-in overload with isObserver false.
   */
  public static Iterator<Course> getCoursesEnrolledIn(Id userId, Course.ServiceLevel serviceLevel, boolean availOnly, HttpServletRequest request)
      throws KeyNotFoundException, PersistenceException
  {
    return getCoursesEnrolledIn(userId, availOnly, request, false, serviceLevel);
  }

  /**
   * Passes 0 as the course limit to the loader.
   */
  public static List<Course> getCourseOrgList(Id userId, ServletRequest request) throws KeyNotFoundException, PersistenceException {
    return getCourseOrgList(userId, request, 0);
  }

  /**
   * A null request skips both the cache lookup and the store, so every call then hits the
   * database.
   */
  public static List<Course> getCourseOrgList(Id userId, ServletRequest request, int maxCourses) throws KeyNotFoundException, PersistenceException {
    String requestToken = new StringBuilder().append(COURSE_LIST_TOKEN_STUB).append(userId.toExternalString()).toString();
    List lst = null;

    if (request != null) {
      lst = (List)request.getAttribute(requestToken);
    }
    if (lst == null) {
      lst = CourseDbLoader.Default.getInstance().loadByUserId(userId, maxCourses);
      if (request != null) {
        request.setAttribute(requestToken, lst);
      }
    }

    return lst;
  }

  /**
   * Counts directly in the database each time; nothing is cached.
   */
  public static int getCourseOrgCount(Id userId, Course.ServiceLevel serviceLevel) throws PersistenceException
  {
    return CourseDbLoader.Default.getInstance().countByUserId(userId, serviceLevel);
  }

  /**
   * Delegates with no limit (0) and no portal extra info.
   */
  public static List<Course> getCourseOrgList(Id userId, Course.ServiceLevel serviceLevel, ServletRequest request, String key)
    throws KeyNotFoundException, PersistenceException
  {
    return getCourseOrgList(userId, serviceLevel, request, key, 0, null);
  }

  public static List<Course> getCourseOrgList(Id userId, Course.ServiceLevel serviceLevel, ServletRequest request, String key, int maxCourses) throws KeyNotFoundException, PersistenceException
  {
    return getCourseOrgList(userId, serviceLevel, request, key, maxCourses, null);
  }

  /**
   * The request must be non-null and an HttpServletRequest, because it is read directly and cast.
   * The sorted, filtered result is cached under the caller's key, so a second call with the same
   * key returns that list whatever the other arguments are.
   */
  public static List<Course> getCourseOrgList(Id userId, Course.ServiceLevel serviceLevel, ServletRequest request, String key, int maxCourses, PortalExtraInfo pei)
      throws KeyNotFoundException, PersistenceException
  {
    List lst = (List)request.getAttribute(key);

    if (lst == null)
    {
      lst = getCustomSortedCourseOrgList(userId, serviceLevel, (HttpServletRequest)request, key, maxCourses, pei);
      request.setAttribute(key, lst);
    }

    return lst;
  }

  /**
   * A course counts as shown in the portal when either its name or its id is set to show.
   */
  private static boolean isShowCourseInPortal(Course course, PortalExtraInfo pei, PortalExtraInfo mei)
  {
    return (isShowCourseInModule(course, pei, mei)) || (isShowCourseIdInModule(course, pei, mei));
  }

  /**
   * A per-course setting in pei overrides the module-wide one in mei. With no per-course value,
   * the course is hidden only if the module-wide value exists and is not "true". A per-course
   * "TRUE" shows the course (case ignored), and any other per-course value hides it.
   */
  public static boolean isShowCourseInModule(Course course, PortalExtraInfo pei, PortalExtraInfo mei)
  {
    boolean blnCourse = true;

    String strCourse = pei.getExtraInfo().getValue(new StringBuilder().append("amc.showcourse.").append(course.getId().toExternalString()).toString());
    if (strCourse == null)
    {
      // Fall back to the module-wide setting; shown unless it is explicitly set to something other than "true"
      String strAllCourseNames = mei.getExtraInfo().getValue("amc.showcourse");

      if ((strAllCourseNames != null) && (strAllCourseNames.equalsIgnoreCase("true") == false))
      {
        blnCourse = false;
      }
      else
      {
        blnCourse = true;
      }
    }
    else if (strCourse.equalsIgnoreCase("true") == true)
    {
      blnCourse = true;
    }
    else
    {
      blnCourse = false;
    }
    return blnCourse;
  }

  /**
   * The default is hidden. With no per-course value, Boolean.valueOf yields true only for a
   * module-wide "true" in any case, and false for null. A per-course value other than "true" keeps
   * false, even if the module-wide setting is true.
   */
  public static boolean isShowCourseIdInModule(Course course, PortalExtraInfo pei, PortalExtraInfo mei)
  {
    boolean blnCourseID = false;

    String strCourseID = pei.getExtraInfo().getValue(new StringBuilder().append("amc.showcourseid.").append(course.getId().toExternalString()).toString());
    if (strCourseID == null)
    {
      String strAllCourseIds = mei.getExtraInfo().getValue("amc.showcourseid");

      blnCourseID = Boolean.valueOf(strAllCourseIds);
    }
    else if (strCourseID.equalsIgnoreCase("true") == true)
    {
      blnCourseID = true;
    }

    return blnCourseID;
  }

  private static List<Course> getCustomSortedCourseOrgList(Id userId, Course.ServiceLevel serviceLevel, HttpServletRequest request, String key, int maxCourses, PortalExtraInfo pei)
      throws PersistenceException
  {
    List<Course> courseList = null;
    // Sort columns come from a request attribute set elsewhere and may be null; they are passed to
    // the loader unchanged.
    List sortableColumns = (List)request.getAttribute("sortColumns");

    // This key holds user and service level but not the block key, limit or pei. All role lists
    // for a user and service level in one request therefore share the first loaded list, and the
    // first caller's maxCourses and pei decide its contents.
    String allCoursesKey = new StringBuilder().append("blackboard.portal.servlet.cmscourseutil.allcourses").append(userId.toExternalString()).append(serviceLevel.toExternalString()).toString();
    courseList = (List)request.getAttribute(allCoursesKey);
    if (courseList == null)
    {
      if (maxCourses > 0) {
        // With a limit and portal settings, every course is loaded (limit 0) and hidden ones are
        // skipped. A database limit could cut off visible courses that come after hidden ones.
        if (null != pei) {
          // Load everything, then keep only courses visible in the portal module, up to maxCourses
          List tempCourseList = CourseDbLoader.Default.getInstance().loadByUserIdAndSortColumns(userId, sortableColumns, serviceLevel, 0);
          courseList = new ArrayList();

          // Module-wide settings are loaded with a null viewer id, while pei carries the
          // viewer-specific ones.
          PortalExtraInfo mei = PortalUtil.loadPortalExtraInfo(pei.getModuleId(), null);
          int i = 0;
          for (Iterator iterator = tempCourseList.iterator(); iterator.hasNext(); )
          {
            Course course = (Course)iterator.next();

            if (isShowCourseInPortal(course, pei, mei))
            {
              courseList.add(course);
              i++;
            }
            // Checked after every course, so the loop stops as soon as maxCourses visible courses
            // are collected. For maxCourses 2 and courses A shown, B hidden, C shown, D shown, the
            // list is [A, C].
            if (i >= maxCourses) {
              break;
            }
          }
        }
        else {
          // Without portal settings, the loader applies the limit itself.
          courseList = CourseDbLoader.Default.getInstance().loadByUserIdAndSortColumns(userId, sortableColumns, serviceLevel, maxCourses);
        }
      }
      else {
        // A limit of zero or less loads through the overload without a limit argument.
        courseList = CourseDbLoader.Default.getInstance().loadByUserIdAndSortColumns(userId, sortableColumns, serviceLevel);
      }

      request.setAttribute(allCoursesKey, courseList);
    }

    // The saved ordering is read from the portal module's viewer-specific extra info under the
    // same block key.
    String xmlOrderingSequence = getXMLOrderingSequence(request, key);
    if (StringUtil.notEmpty(xmlOrderingSequence)) {
      // Reorder by the saved sequence of course ids; ids without a loaded course are dropped
      Map courseMap = new LinkedHashMap();
      String[] orderedCourses = xmlOrderingSequence.split(",");

      for (String teachCourse : orderedCourses) {
        courseMap.put(teachCourse, null);
      }

      for (Course course : courseList) {
        courseMap.put(course.getId().getExternalString(), course);
      }

      Iterator it = courseMap.values().iterator();
      while (it.hasNext()) {
        if (null == it.next()) {
          it.remove();
        }
      }
      // A new list is returned, leaving the list cached under allCoursesKey in load order;
      // getCourseOrgList caches this reordered copy under the block key.
      return new ArrayList(courseMap.values());
    }

    return courseList;
  }

  /**
   * The request must be non-null here, unlike getCourseOrgList(userId, request, maxCourses), which
   * accepts null.
   */
  public static List<CourseMembership> getCourseOrgMembershipList(Id userId, ServletRequest request)
    throws KeyNotFoundException, PersistenceException
  {
    String requestToken = new StringBuilder().append(COURSE_MEMBERSHIP_LIST_TOKEN_STUB).append(userId.toExternalString()).toString();
    List lst = (List)request.getAttribute(requestToken);

    if (lst == null)
    {
      lst = CourseMembershipDbLoader.Default.getInstance().loadByUserId(userId);
      request.setAttribute(requestToken, lst);
    }

    return lst;
  }

  /**
   * Lists courses where the user is a teaching assistant. Availability and date-window filters are
   * added only when that role lacks the entitlement to view unavailable courses. No observer or
   * name-change filter is applied.
   */
  public static Iterator<Course> getCoursesTAed(Id userId, Course.ServiceLevel serviceLevel, ServletRequest request)
    throws KeyNotFoundException, PersistenceException
  {
    List courses = getCourseOrgList(userId, serviceLevel, request, getBlockKey(serviceLevel, CourseRole.Ident.TeachingAssistant.name(), userId));
    List memberships = getCourseOrgMembershipList(userId, request);

    FilteringIterator itr = new FilteringIterator(courses.iterator());
    itr.addFilter(Course.createServiceLevelFilter(serviceLevel));
    itr.addFilter(Course.createMembershipRoleFilter(memberships, CourseMembership.Role.TEACHING_ASSISTANT, true));
    if (!CourseMembership.Role.TEACHING_ASSISTANT.getEntitlements().has(CourseEntitlement.VIEW_UNAVAILABLE_COURSE.getEntitlement()))
    {
      itr.addFilter(Course.createAvailabilityFilter(true));
      itr.addFilter(Course.createDurationFilter(new Date(), memberships));
    }
    itr.addFilter(Course.createDirectEnrollmentFilter(memberships));

    return itr;
  }

  /**
   * Same pattern as getCoursesTAed, for the course builder role and its own block key.
   */
  public static Iterator<Course> getCoursesBuilt(Id userId, Course.ServiceLevel serviceLevel, ServletRequest request)
    throws KeyNotFoundException, PersistenceException
  {
    List courses = getCourseOrgList(userId, serviceLevel, request, getBlockKey(serviceLevel, CourseRole.Ident.CourseBuilder.name(), userId));
    List memberships = getCourseOrgMembershipList(userId, request);

    FilteringIterator itr = new FilteringIterator(courses.iterator());
    itr.addFilter(Course.createServiceLevelFilter(serviceLevel));
    itr.addFilter(Course.createMembershipRoleFilter(memberships, CourseMembership.Role.COURSE_BUILDER, true));
    if (!CourseMembership.Role.COURSE_BUILDER.getEntitlements().has(CourseEntitlement.VIEW_UNAVAILABLE_COURSE.getEntitlement()))
    {
      itr.addFilter(Course.createAvailabilityFilter(true));
      itr.addFilter(Course.createDurationFilter(new Date(), memberships));
    }
    itr.addFilter(Course.createDirectEnrollmentFilter(memberships));

    return itr;
  }

  /**
   * Same pattern as getCoursesTAed, for the grader role and its own block key.
   */
  public static Iterator<Course> getCoursesGraded(Id userId, Course.ServiceLevel serviceLevel, ServletRequest request)
    throws KeyNotFoundException, PersistenceException
  {
    List courses = getCourseOrgList(userId, serviceLevel, request, getBlockKey(serviceLevel, CourseRole.Ident.Grader.name(), userId));
    List memberships = getCourseOrgMembershipList(userId, request);

    FilteringIterator itr = new FilteringIterator(courses.iterator());
    itr.addFilter(Course.createServiceLevelFilter(serviceLevel));
    itr.addFilter(Course.createMembershipRoleFilter(memberships, CourseMembership.Role.GRADER, true));
    if (!CourseMembership.Role.GRADER.getEntitlements().has(CourseEntitlement.VIEW_UNAVAILABLE_COURSE.getEntitlement()))
    {
      itr.addFilter(Course.createAvailabilityFilter(true));
      itr.addFilter(Course.createDurationFilter(new Date(), memberships));
    }
    itr.addFilter(Course.createDirectEnrollmentFilter(memberships));

    return itr;
  }

  /**
   * Instructor courses get no availability or date-window filter, whatever the role's entitlements
   * are.
   */
  public static Iterator<Course> getCoursesManaged(Id userId, Course.ServiceLevel serviceLevel, ServletRequest request)
    throws KeyNotFoundException, PersistenceException
  {
    List courses = getCourseOrgList(userId, serviceLevel, request, getBlockKey(serviceLevel, CourseRole.Ident.Instructor.name(), userId));
    List memberships = getCourseOrgMembershipList(userId, request);

    FilteringIterator itr = new FilteringIterator(courses.iterator());
    itr.addFilter(Course.createServiceLevelFilter(serviceLevel));
    itr.addFilter(Course.createMembershipRoleFilter(memberships, CourseMembership.Role.INSTRUCTOR, true));
    itr.addFilter(Course.createDirectEnrollmentFilter(memberships));

    return itr;
  }

  /**
   * Same pattern as getCoursesTAed, for the guest role and its own block key.
   */
  public static Iterator<Course> getCoursesGuest(Id userId, Course.ServiceLevel serviceLevel, ServletRequest request)
    throws KeyNotFoundException, PersistenceException
  {
    List courses = getCourseOrgList(userId, serviceLevel, request, getBlockKey(serviceLevel, CourseRole.Ident.Guest.name(), userId));
    List memberships = getCourseOrgMembershipList(userId, request);

    FilteringIterator itr = new FilteringIterator(courses.iterator());
    itr.addFilter(Course.createServiceLevelFilter(serviceLevel));
    itr.addFilter(Course.createMembershipRoleFilter(memberships, CourseMembership.Role.GUEST, true));
    if (!CourseMembership.Role.GUEST.getEntitlements().has(CourseEntitlement.VIEW_UNAVAILABLE_COURSE.getEntitlement()))
    {
      itr.addFilter(Course.createAvailabilityFilter(true));
      itr.addFilter(Course.createDurationFilter(new Date(), memberships));
    }
    itr.addFilter(Course.createDirectEnrollmentFilter(memberships));

    return itr;
  }

  /**
   * The block key role part is "CustomRole" plus the role identifier, so each custom role gets its
   * own cached sorted list, and the entitlement check uses the given role.
   */
  public static Iterator<Course> getCoursesCustomRole(CourseMembership.Role role, Id userId, Course.ServiceLevel serviceLevel, ServletRequest request)
    throws KeyNotFoundException, PersistenceException
  {
    List courses = getCourseOrgList(userId, serviceLevel, request, getBlockKey(serviceLevel, new StringBuilder().append("CustomRole").append(role.getIdentifier()).toString(), userId));
    List memberships = getCourseOrgMembershipList(userId, request);

    FilteringIterator itr = new FilteringIterator(courses.iterator());
    itr.addFilter(Course.createServiceLevelFilter(serviceLevel));
    itr.addFilter(Course.createMembershipRoleFilter(memberships, role, true));
    if (!role.getEntitlements().has(CourseEntitlement.VIEW_UNAVAILABLE_COURSE.getEntitlement()))
    {
      itr.addFilter(Course.createAvailabilityFilter(true));
      itr.addFilter(Course.createDurationFilter(new Date(), memberships));
    }
    itr.addFilter(Course.createDirectEnrollmentFilter(memberships));

    return itr;
  }

  /**
   * Returns null when the request has no portal module or no portal request context, which leaves
   * the list in load order.
   */
  private static String getXMLOrderingSequence(ServletRequest request, String key) throws PersistenceException {
    Module m = PortalUtil.getModule(request);
    PortalRequestContext prc = PortalUtil.getPortalRequestContext(request);
    String courseOrderingSequence = null;

    if ((m != null) && (prc != null)) {
      PortalExtraInfo pei = PortalUtil.loadPortalExtraInfo(m.getId(), prc.getPortalViewerId());
      courseOrderingSequence = pei.getExtraInfo().getValue(key);
    }

    return courseOrderingSequence;
  }

  /**
   * This overload caches under the bare role name, which holds no service level or user id, and
   * always uses the FULL service level. The duration filter is added here regardless of availOnly,
   * unlike the overload taking a service level.
   */
  public static Iterator<Course> getCoursesEnrolledIn(Id userId, boolean availOnly, ServletRequest request, boolean isObserver)
    throws KeyNotFoundException, PersistenceException
  {
    List courses = getCourseOrgList(userId, Course.ServiceLevel.FULL, request, CourseRole.Ident.Student.name());
    List memberships = getCourseOrgMembershipList(userId, request);

    FilteringIterator itr = new FilteringIterator(courses.iterator());

    if (availOnly)
    {
      itr.addFilter(Course.createAvailabilityFilter(true));
    }

    if (isObserver)
    {
      itr.addFilter(Course.createObserverAccessFilter(true));
    }

    itr.addFilter(Course.createServiceLevelFilter(Course.ServiceLevel.FULL));
    itr.addFilter(Course.createMembershipRoleFilter(memberships, CourseMembership.Role.STUDENT, true));
    itr.addFilter(Course.createDurationFilter(new Date(), memberships));
    itr.addFilter(Course.createDirectEnrollmentFilter(memberships));
    itr.addFilter(Course.createChangeCourseNameFilter(memberships));

    return itr;
  }

  /**
   * Maps the display style to sort columns: course name gives [Title], name and id gives [Title,
   * CourseId], id and name gives [CourseId, Title], and null or any other value gives [CourseId].
   */
  public static List<String> getSortColumns(PortalBranding.CourseNameUsageType courseNameUsageType)
  {
    List columns = new ArrayList();
    if (PortalBranding.CourseNameUsageType.COURSENAME.equals(courseNameUsageType)) {
      columns.add("Title");
    }
    else if (PortalBranding.CourseNameUsageType.COURSENAMEANDID.equals(courseNameUsageType)) {
      columns.add("Title");
      columns.add("CourseId");
    }
    else if (PortalBranding.CourseNameUsageType.COURSEIDANDNAME.equals(courseNameUsageType)) {
      columns.add("CourseId");
      columns.add("Title");
    }
    else {
      columns.add("CourseId");
    }
    return columns;
  }

  /**
   * A missing or empty "serviceLevel" parameter means FULL; otherwise the value is resolved as a
   * field name of Course.ServiceLevel.
   */
  public static Course.ServiceLevel getServiceLevel(ServletRequest request)
  {
    String serviceLevelParam = request.getParameter("serviceLevel");
    return StringUtil.isEmpty(serviceLevelParam) ? Course.ServiceLevel.FULL : (Course.ServiceLevel)Course.ServiceLevel.fromFieldName(serviceLevelParam, Course.ServiceLevel.class);
  }
}
