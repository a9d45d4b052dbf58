package blackboard.portal.servlet;

import blackboard.base.FilteringIterator;
import blackboard.base.GenericFieldFilter;
import blackboard.base.ListFilter;
import blackboard.data.calendar.CalendarEntry;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.calendar.CalendarEntryDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.observer.ObserverAssociationManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FilteredList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Static helpers used by portal pages and modules to load a user's courses, organizations,
 * memberships, observed users and calendar entries. Several lookups are cached as request
 * attributes so repeated calls within one request reuse one load.
 */
public class CMSDataUtil
{
    /**
     * Each token stub is joined with the user's external id, and for calendars with the date
     * range, so cached lists for different users or ranges never share a request attribute.
     */
    private static final String OBSERVED_USERS_TOKEN_STUB = "blackboard.webapps.portal.CMSDataUtil:ObservedUsers";
    private static final String COURSE_MEMBERSHIP_LIST_TOKEN_STUB = "blackboard.webapps.portal.CMSDataUtil:CourseMembershipList";
    private static final String CALENDAR_TOKEN_STUB = "blackboard.webapps.portal.CMSDataUtil:Calendar";

    /**
     * Returns a List of all Courses and Organizations that the specified user is a member of.
     *
     * @param userId the Id of the selected user
     * @param pageContext the PageContext for the session
     * @return list of courses and orgs for the user
     */

    public static List<Course> getCourseOrgList(Id userId, PageContext pageContext)

    {
        return getCourseOrgList(userId, pageContext.getRequest());
    }

    /**
     * A maxCourses of zero is what the overloads without a limit pass down.
     */
    public static List<Course> getCourseOrgList(Id userId, PageContext pageContext, int maxCourses)
    {
        return getCourseOrgList(userId, pageContext.getRequest(), maxCourses);
    }

    public static List<Course> getCourseOrgList(Id userId, ServletRequest request)

    {
    	// Zero is passed as maxCourses so callers without a limit share the same path as callers
    	// with one.
    	return getCourseOrgList(userId, request, 0);
    }

    public static List<Course> getCourseOrgList(Id userId, ServletRequest request, int maxCourses)
    {    	
        try
        {
            // A PersistenceException is logged and turned into an empty list, so callers always
            // get a non-null list and never see the failure.
            return CMSCourseUtil.getCourseOrgList(userId, request, maxCourses);
        }
        catch (PersistenceException e)
        {
            LogServiceFactory.getInstance().logError("Unexpected exception", e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns -1 when loading fails, so callers must tell that apart from a real count of zero.
     */
    public static int getCourseOrgCount(Id userId, Course.ServiceLevel servicesLevel)
    {
        try
        {
            return CMSCourseUtil.getCourseOrgCount(userId, servicesLevel);
        }
        catch (PersistenceException e)
        {
            LogServiceFactory.getInstance().logError("Unexpected exception", e);
            return -1;
        }
    }

    /**
     * Returns the users the specified user can observe.
     *
     * @param userId the Id of the current user
     * @param pageContext the PageContext for the session
     * @return list of observed users
     */
    @SuppressWarnings("unchecked")
	public static List<User> getObservedUsers(Id userId, PageContext pageContext)

    {
        return getObservedUsers(userId, pageContext.getRequest());
    }

    @SuppressWarnings("unchecked")
	public static List<User> getObservedUsers(Id userId, ServletRequest request)

    {
        // The cache key holds the user id, so observees loaded for one user are never handed back
        // for another within the same request.
        String requestToken = OBSERVED_USERS_TOKEN_STUB + userId.toExternalString();
        // A null attribute means nothing is cached yet. The list loaded below is stored as is, so
        // every later call in this request returns that same list instance.
        List<User> lst = (List<User>)request.getAttribute(requestToken);
        if (lst == null)
        {
            lst = ObserverAssociationManagerFactory.getInstance().loadCurrentObserveeAsList(userId);
            request.setAttribute(requestToken, lst);
        }
        return lst;
    }

    /**
     * Returns a single user's CourseMembership record
     **/
 
    public static CourseMembership getCourseMembership(Id userId, Id courseId, PageContext pageContext)
        throws PersistenceException
    {
        return getCourseMembership(userId, courseId, pageContext.getRequest());
    }

    /**
     * Scans the user's cached memberships instead of querying the database. Returns null when the
     * user has no membership in the course; the first match wins if there are several.
     */
    public static CourseMembership getCourseMembership(Id userId, Id courseId, ServletRequest request)
    {
        List<CourseMembership> list = getCourseOrgMemberships(userId, request);
        FilteringIterator<CourseMembership> itr = new FilteringIterator<CourseMembership>(list.iterator());
        itr.addFilter(new GenericFieldFilter("getCourseId", CourseMembership.class, courseId, ListFilter.Comparison.EQUALS));
        itr.addFilter(new GenericFieldFilter("getUserId", CourseMembership.class, userId, ListFilter.Comparison.EQUALS));

        CourseMembership cm = null;
        if (itr.hasNext())
        {
            cm = itr.next();
        }

        return cm;
    }

    /**
     * Same as getCourseOrgMemberships.
     */
    
    public static List<CourseMembership> getCourseOrgMembershipList(Id userId, PageContext pageContext) throws PersistenceException
    {
        return getCourseOrgMemberships(userId, pageContext);
    }

    /**
     * Returns all the memberships of the given user, regardless of role.
     */    
    public static List<CourseMembership> getCourseOrgMemberships(Id userId, PageContext pageContext)
    {
        return getCourseOrgMemberships(userId, pageContext.getRequest());
    }

    /*
     * Returns all the memberships of the given user, regardless of role.
     * The result is cached in the request when one is given; request may be null.
     */
    public static List<CourseMembership> getCourseOrgMemberships(Id userId, ServletRequest request)
    {
        // Unlike the other cached lookups, this one accepts a null request and then loads from the
        // database on every call.
        try {
            String requestToken = COURSE_MEMBERSHIP_LIST_TOKEN_STUB + userId.toExternalString();

            List<CourseMembership> lst = null;

            if (request != null) {
                lst = (List<CourseMembership>)request.getAttribute(requestToken);
            }

            if (lst == null) {       
                // On failure the empty list below is returned but not cached, so a later call in
                // the same request tries the load again.
                lst = CourseMembershipDbLoader.Default.getInstance().loadByUserId(userId);
                                
                if ( null != request ) {
                    request.setAttribute(requestToken, lst);
                }
            }
            return lst;
        }
        catch (PersistenceException e)
        {
            LogServiceFactory.getInstance().logError("Unexpected exception", e);
            return Collections.emptyList();
        }

   }

    /**
     * Returns a list of all the user's enrolled courses
     *
     * @param userId the Id of the current user
     * @param pageContext the PageContext for the session
     * @param isObserver true if the user is an observer, false otherwise
     * @return list of enrolled courses
     */
    public static List<Course> getCoursesEnrolledIn(Id userId, PageContext pageContext, boolean isObserver)
    {
       return getCoursesEnrolledIn(userId, true, pageContext, isObserver);
    }

    /**
     * Returns a list of all user's enrolled courses based on the specified availability filter
     *
     * @param userId the Id of the current user
     * @param availOnly IF true only return available courses
     * @param pageContext the PageContext for the session
     * @return list of enrolled courses
     */
    public static List<Course> getCoursesEnrolledIn(Id userId, boolean availOnly, PageContext pageContext)
    {
        return getCoursesEnrolledIn(userId, availOnly, pageContext, false);
    }

    /**
     * Returns a list of all user's enrolled courses based on the specified availability filter
     *
     * @param userId the Id of the current user
     * @param availOnly IF true only return available courses
     * @param pageContext the PageContext for the session
     * @param isObserver true if the user is an observer
     * @return list of enrolled courses
     */
    public static List<Course> getCoursesEnrolledIn(Id userId, boolean availOnly, PageContext pageContext, boolean isObserver)
    {
       // Both lists come from request-cached lookups, so filtering the same user's courses several
       // times in one page does not reload them.
       List<Course> courses = getCourseOrgList(userId, pageContext);
       List<CourseMembership> memberships = getCourseOrgMemberships(userId, pageContext);

        // All filters are combined and applied once by apply(). The membership-based filters need
        // the memberships list loaded above.
        FilteredList<Course> itr = new FilteredList<Course>(courses);
        // Filter out unavailable courses
        if (availOnly)
            itr.addFilter(Course.createAvailabilityFilter(true));
        // Observer access is checked only for observers; everyone else skips that filter.
        if (isObserver)
            itr.addFilter(Course.createObserverAccessFilter(true));
        // Only return fully enabled Courses
        itr.addFilter(Course.createServiceLevelFilter(Course.ServiceLevel.FULL));
        // Only return courses the user has a STUDENT membership in
        itr.addFilter(Course.createMembershipRoleFilter(memberships, CourseMembership.Role.STUDENT, true));
        // Filter outside of duration
        itr.addFilter(Course.createDurationFilter(new Date(), memberships));
        // Filter manual enrollment
        itr.addFilter(Course.createDirectEnrollmentFilter(memberships));
        // Add support for allow user to change course name
        itr.addFilter(Course.createChangeCourseNameFilter(memberships));

        return itr.apply();    
    }

    /**
     * Returns an iterator of all the courses the user is managing.
     *
     * @param userId the Id of the current user
     * @param pageContext the PageContext for the session
     * @return iterator of managed courses
     */
    public static Iterator<Course> getCoursesManaged(Id userId, PageContext pageContext)
            throws KeyNotFoundException, PersistenceException
    {
       // Managed, built, TA, graded, guest and custom-role lookups are all limited to the FULL
       // service level, so organizations never appear in them.
       return CMSCourseUtil.getCoursesManaged(
                userId, Course.ServiceLevel.FULL, pageContext.getRequest());
    }

    /**
     * Returns an iterator of all the courses the user is building.
     *
     * @param userId the Id of the current user
     * @param pageContext the PageContext for the session
     * @return iterator of building courses
     */
    public static Iterator<Course> getCoursesBuilt(Id userId, PageContext pageContext)
            throws KeyNotFoundException, PersistenceException
    {
       return CMSCourseUtil.getCoursesBuilt(
                userId, Course.ServiceLevel.FULL, pageContext.getRequest());
    }

    /**
     * Returns an iterator of all the courses the user is teaching assisting.
     *
     * @param userId the Id of the current user
     * @param pageContext the PageContext for the session
     * @return iterator of assisting courses
     */
    public static Iterator<Course> getCoursesTAed(Id userId, PageContext pageContext)
            throws KeyNotFoundException, PersistenceException
    {
       return CMSCourseUtil.getCoursesTAed(
                userId, Course.ServiceLevel.FULL, pageContext.getRequest());
    }

    /**
     * Returns an iterator of all the courses the user is grading.
     *
     * @param userId the Id of the current user
     * @param pageContext the PageContext for the session
     * @return iterator of graded courses
     */
    public static Iterator<Course> getCoursesGraded(Id userId, PageContext pageContext)
            throws KeyNotFoundException, PersistenceException
    {
       return CMSCourseUtil.getCoursesGraded(
                userId, Course.ServiceLevel.FULL, pageContext.getRequest());
    }

    /**
     * Returns an iterator of all the courses the user is a guest in.
     *
     * @param userId the Id of the current user
     * @param pageContext the PageContext for the session
     * @return iterator of guest courses
     */
    public static Iterator<Course> getCoursesGuest(Id userId, PageContext pageContext)
            throws KeyNotFoundException, PersistenceException
    {
       return CMSCourseUtil.getCoursesGuest(
                userId, Course.ServiceLevel.FULL, pageContext.getRequest());
    }

    /**
     * Returns an iterator of all the courses the user is a custom role in.
     *
     * @param role the Role to search for
     * @param userId the Id of the current user
     * @param pageContext the PageContext for the session
     * @return iterator of custom role courses
     */
    public static Iterator<Course> getCoursesCustomRole(CourseMembership.Role role, Id userId, PageContext pageContext)
            throws KeyNotFoundException, PersistenceException
    {
       return CMSCourseUtil.getCoursesCustomRole(
                role, userId, Course.ServiceLevel.FULL, pageContext.getRequest());
    }

    /**
     * The PageContext overloads that return an iterator declare PersistenceException, but the list
     * they wrap already turns failures into an empty list.
     */
    public static Iterator<Course> getCoursesAvailable(Id userId, PageContext pageContext)
        throws PersistenceException
    {
       return getCoursesAvailableList(userId, pageContext).iterator();
    }

    public static List<Course> getCoursesAvailableList(Id userId, PageContext pageContext)
    {
       return getCoursesAvailableList(userId, pageContext.getRequest());
    }

    /**
     * Unlike getCoursesEnrolledIn, this applies no role filter: any membership counts, but
     * availability and the duration window still apply.
     */
    public static List<Course> getCoursesAvailableList(Id userId, ServletRequest request)
    {
        List<Course> courses = getCourseOrgList(userId, request);
        List<CourseMembership> memberships = getCourseOrgMemberships(userId, request);

        FilteredList<Course> itr = new FilteredList<Course>(courses);
        // Filter everything except courses (no orgs)
        itr.addFilter(Course.createServiceLevelFilter(Course.ServiceLevel.FULL));
        // Filter out unavailable courses
        itr.addFilter(Course.createAvailabilityFilter(true));
        // Filter outside of duration
        itr.addFilter(Course.createDurationFilter(new Date(), memberships));

        return itr.apply();    
    }

    public static Iterator<Course> getOrgsAvailable(Id userId, PageContext pageContext)
        throws PersistenceException
    {
       return getOrgsAvailableList(userId, pageContext).iterator();
    }

    public static List<Course> getOrgsAvailableList(Id userId, PageContext pageContext)
    {
       return getOrgsAvailableList(userId, pageContext.getRequest());
    }

    public static List<Course> getOrgsAvailableList(Id userId, ServletRequest request)
    {
        List<Course> courses = getCourseOrgList(userId, request);
        List<CourseMembership> memberships = getCourseOrgMemberships(userId, request);
        FilteredList<Course> itr = new FilteredList<Course>(courses);
        // Filter everything except organizations (no courses)
        itr.addFilter(Course.createServiceLevelFilter(Course.ServiceLevel.COMMUNITY));
        // Filter out unavailable organizations
        itr.addFilter(Course.createAvailabilityFilter(true));
        // Filter outside of duration        
        itr.addFilter(Course.createDurationFilter(new Date(), memberships));
        
        return itr.apply();                    
    }

    /**
     * Returns an Iterator of all of courses in which the specified user is a member, regardless of role
     *
     * @param userId the Id of the current user
     * @param pageContext the PageContext for the session
     * @return iterator of any course
     */ 
    public static Iterator<Course> getCourses(Id userId, PageContext pageContext)
        throws PersistenceException
    {
       return getCoursesList(userId, pageContext).iterator();
    }

    public static List<Course> getCoursesList(Id userId, PageContext pageContext)
    {
       return getCoursesList(userId, pageContext.getRequest());
    }

    public static List<Course> getCoursesList(Id userId, ServletRequest request)
    {
    	return getCoursesList(userId, request, 0);
    }
    
    /**
     * maxCourses caps the list before the FULL filter runs, so fewer than maxCourses courses may
     * come back when organizations take up some of the cap.
     */
    public static List<Course> getCoursesList(Id userId, ServletRequest request, int maxCourses) 
    {
        List<Course> courses = getCourseOrgList(userId, request, maxCourses);        
        
        FilteredList<Course> itr = new FilteredList<Course>(courses);

        // Filter everything except courses (no orgs)
        itr.addFilter(Course.createServiceLevelFilter(Course.ServiceLevel.FULL));

        return itr.apply();    
    }

    public static Iterator<Course> getOrgs(Id userId, PageContext pageContext)
        throws PersistenceException
    {
       return getOrgsList(userId, pageContext).iterator();
    }

    public static List<Course> getOrgsList(Id userId, PageContext pageContext)
    {
       return getOrgsList(userId, pageContext.getRequest());
    }

    public static List<Course> getOrgsList(Id userId, ServletRequest request)
    {
        List<Course> courses = getCourseOrgList(userId, request);
        FilteredList<Course> itr = new FilteredList<Course>(courses);
        // Filter everything except organizations (no courses)
        itr.addFilter(Course.createServiceLevelFilter(Course.ServiceLevel.COMMUNITY));

        return itr.apply();                            
    }

    /**
     * Returns a list of all user's enrolled organizations. This is a list of
     * all the user's memberships filtered by those that have the student role, 
     * are in the duration, and in which they are available.
     *
     * @param userId the Id of the current user
     * @param pageContext the PageContext for the session
     * @param isObserver true if the user is an observer, false otherwise
     * @return list of enrolled organizations
     */ 
    public static List<Course> getOrgsEnrolledIn(Id userId, PageContext pageContext, boolean isObserver)
    {
       return getOrgsEnrolledIn(userId, true, pageContext, isObserver);
    }

    /**
     * Returns a list of all user's enrolled organizations in which they have the
     * student role and that are in their duration, optionally limited to
     * available organizations.
     *
     * @param userId the Id of the current user
     * @param availOnly if true only return available organizations
     * @param pageContext the PageContext for the session
     * @param isObserver true if the user is an observer
     * @return list of enrolled organizations
     */ 
    public static List<Course> getOrgsEnrolledIn(Id userId, boolean availOnly, PageContext pageContext, boolean isObserver)
    {
       // The organization version of getCoursesEnrolledIn. Unlike the course version, it adds no
       // direct-enrollment or change-course-name filter.
       List<Course> courses = getCourseOrgList(userId, pageContext);
       List<CourseMembership> memberships = getCourseOrgMemberships(userId, pageContext);

        FilteredList<Course> itr = new FilteredList<Course>(courses);
        // Filter out unavailable organizations when requested
        if (availOnly)
            itr.addFilter(Course.createAvailabilityFilter(true));
        if (isObserver)
            itr.addFilter(Course.createObserverAccessFilter(true));
        // Only return Organizations
        itr.addFilter(Course.createServiceLevelFilter(Course.ServiceLevel.COMMUNITY));
        // Only return organizations the user has a STUDENT role in
        itr.addFilter(Course.createMembershipRoleFilter(memberships, CourseMembership.Role.STUDENT, true));
        // Filter outside of duration
        itr.addFilter(Course.createDurationFilter(new Date(), memberships));

        return itr.apply();    
    }

    /** 
     * Returns a List of the user's CalendarEntries in the specified time interval
     *
     * @param userId the Id of the current user
     * @param startDate the startDate of the period to search
     * @param endDate the endDate of the period to search
     * @param pageContext the PageContext for the session
     */

    public static List<CalendarEntry> getCalendarEntries(Id userId, Calendar startDate, Calendar endDate,
            PageContext pageContext) throws PersistenceException
    {
        return getCalendarEntriesList(userId, startDate, endDate, pageContext);            
    }

    public static List<CalendarEntry> getCalendarEntriesList(Id userId, Calendar startDate, Calendar endDate,
            PageContext pageContext)
    {
        return getCalendarEntriesList(userId, startDate, endDate, pageContext.getRequest());            
    }

    @SuppressWarnings("unchecked")
    public static List<CalendarEntry> getCalendarEntriesList(Id userId, Calendar startDate, Calendar endDate,
            ServletRequest request)
    {
        try
        {
            // A null bound adds an empty string to the cache key, so a null start or end date is
            // cached separately from any real date.
            String strStartTime = (startDate != null) ? startDate.getTime().toString() : "";
            String strEndTime = (endDate != null) ? endDate.getTime().toString() : "";          
            // The times are formatted with Date.toString, which drops milliseconds, so ranges that
            // differ by less than a second share one cache entry.
            String requestToken = CALENDAR_TOKEN_STUB + userId.toExternalString() + strStartTime + strEndTime;
            
            // This calls the request directly, so unlike getCourseOrgMemberships it needs a
            // non-null request.
            List<CalendarEntry> lst = (List<CalendarEntry>) request.getAttribute(requestToken);
            if (lst == null)
            {
                lst = CalendarEntryDbLoader.Default.getInstance().loadByUserId(userId, startDate, endDate);
                
                request.setAttribute(requestToken, lst);
            }
            return lst;
        }
        catch (PersistenceException e)
        {
            LogServiceFactory.getInstance().logError("Unexpected exception", e);
            return Collections.emptyList();
        }            
    }
    
    /**
     * Checks run in order: application visibility first, then the view-unavailable-course
     * entitlement, which skips the availability and duration checks, then availability, then the
     * duration window.
     */
    public static boolean isToolAvailableToCurrentUser(
        Id userId, Course course, ServletRequest request, String applicationName)
    {
        // Both lookups read the same request-cached membership list, so the second one does not
        // load it again.
        List<CourseMembership> courseMemList = getCourseOrgMemberships(userId, request);
        CourseMembership cm = getCourseMembership(userId, course.getId(), request);
        if (!isApplicationVisibleToCurrentUser(course, cm, applicationName))
            return false;

        // cm is null when the user has no membership in the course. The user then gets no
        // entitlement bypass and must pass the availability and duration checks.
        if (cm != null && cm.getRole().getEntitlements().has(CourseEntitlement.VIEW_UNAVAILABLE_COURSE.getEntitlement()))
            return true;

        if (!course.getIsAvailable())
            return false;

        // The single course is wrapped in a list so the shared duration filter can be reused. An
        // empty iterator means the course is outside the user's duration.
        List<Course> list = new ArrayList<Course>();
        list.add(course);
        Iterator<Course> itr = new FilteringIterator<Course>(list.iterator(),
            Course.createDurationFilter(new Date(), courseMemList));
        if (!itr.hasNext())
            return false;

        return true;
    }

    private static boolean isApplicationVisibleToCurrentUser(Course course, CourseMembership cm, String applicationName)
    {
        // Visibility is checked against the user in the thread's current context, not against
        // userId.
        Context ctx = ContextManagerFactory.getInstance().getContext();
        return NavigationApplicationUtil.isCourseAppVisibleToUser(course, ctx.getUser(), cm, applicationName);
    }

    /** 
     * Returns an Iterator of CalendarEntries that are personal
     *
     * @param entries CalendarEntries to search
     */
    @SuppressWarnings("unchecked")
	public static Iterator<CalendarEntry> getPersonalCalendarEntries(List<CalendarEntry> entries)
    {
        return getPersonalCalendarEntriesList(entries).iterator();
    }

    /**
     * Returns a new filtered list; the entries list passed in is left unchanged.
     */
    public static List<CalendarEntry> getPersonalCalendarEntriesList(List<CalendarEntry> entries)
    {
        return new FilteredList<CalendarEntry>(entries, CalendarEntry.createTypeFilter(
            CalendarEntry.Type.PERSONAL)).apply();
    }

    /** 
     * Returns an Iterator of CalendarEntries that are INSTITUTION entries
     *
     * @param entries CalendarEntries to search
     */
    @SuppressWarnings("unchecked")
	public static Iterator<CalendarEntry> getSystemCalendarEntries(List<CalendarEntry> entries)
    {
        return getSystemCalendarEntriesList(entries).iterator();
    }

    public static List<CalendarEntry> getSystemCalendarEntriesList(List<CalendarEntry> entries)
    {
        return new FilteredList<CalendarEntry>(entries, CalendarEntry.createTypeFilter(
            CalendarEntry.Type.INSTITUTION)).apply();
    }

    /** 
     * Returns an Iterator of CalendarEntries of the given course
     *
     * @param entries CalendarEntries to search
     * @param courseId the Id of the course
     */
    @SuppressWarnings("unchecked")
	public static Iterator<CalendarEntry> getCourseCalendarEntries(List<CalendarEntry> entries, Id courseId)
    {
        return getCourseCalendarEntriesList(entries, courseId).iterator();
    }

    public static List<CalendarEntry> getCourseCalendarEntriesList(List<CalendarEntry> entries, Id courseId)
    {
        return new FilteredList<CalendarEntry>(entries, CalendarEntry.createCourseIdFilter(
            courseId)).apply();
    }

}
