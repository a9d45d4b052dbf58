package blackboard.platform.module;

import blackboard.data.course.Course;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.context.Context;
import blackboard.portal.servlet.CMSCourseUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper methods for portal modules: enrollment limits and catalog URLs.
 *
 */
public class ModuleUtil
{

  public ModuleUtil()
  {
  }

  /**
   * Returns whether the given user is enrolled in too many courses.
   * The maximum number of courses is determined by an administrator-editable
   * setting in the system.
   *   
   * @param userId
   * @param serviceLevel
   * 
   * @return True if the user is in too many courses.
   * 
   * @throws PersistenceException
   */
  public static boolean userHasTooManyEnrollments(final Id userId, final Course.ServiceLevel serviceLevel)
    throws PersistenceException
  {
    // Counts both courses and organizations at the given service level.
    final int nCourses = CMSCourseUtil.getCourseOrgCount(userId, serviceLevel);
    final int maxDisplay = getMaxNumberOfEnrollmentsToDisplay();
      
    // Strictly greater, so a user at exactly the limit (100 by default) is not flagged.
    return (nCourses > maxDisplay);
  }

  /**
   * Gets the maximum number of enrollments to display from the system registry.
   * 
   * @return the maximum number of enrollments to display
   */
  public static int getMaxNumberOfEnrollmentsToDisplay()
  {
    // A non-numeric registry value throws NumberFormatException to the caller.
    return Integer.parseInt(SystemRegistryUtil.getString(
        ModuleConstants.MAX_COURSE_ENROLLMENTS_TO_DISPLAY_KEY, ModuleConstants.MAX_COURSE_ENROLLMENTS_TO_DISPLAY_DEFAULT));
  }

  /**
   * Gets the maximum number of notifications to display from the system registry.
   * 
   * @return the maximum number of notifications to display
   */
  public static int getMaxNumberOfNotificationsToDisplay()
  {
    return Integer.parseInt(SystemRegistryUtil.getString(
        ModuleConstants.MAX_NOTIFICATIONS_TO_DISPLAY_KEY, ModuleConstants.MAX_NOTIFICATIONS_TO_DISPLAY_DEFAULT));
  }

  /**
   * getCourseCatalogUrl
   * 
   * @return A href where the url of the Course Catalog can be accessed.
   * @throws PersistenceException 
   * @throws KeyNotFoundException 
   */
  public static String getCourseCatalogUrl()
    throws KeyNotFoundException, PersistenceException
  {
    // If the item's internal handle is not found, the loader throws KeyNotFoundException instead
    // of returning null.
    final NavigationItemDbLoader navItemLoader = NavigationItemDbLoader.Default.getInstance();
    final NavigationItem navItem = navItemLoader.loadByInternalHandle(ModuleConstants.COURSE_CATALOG_NAV_ITEM);

    return navItem.getHref();
  }

  /**
   * getMyCoursesCatalogUrl
   * 
   * @return A href where the url of the My Courses list can be accessed.
   * 
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public static String getMyCoursesCatalogUrl()
    throws KeyNotFoundException, PersistenceException
  {
    final NavigationItemDbLoader navItemLoader = NavigationItemDbLoader.Default.getInstance();
    final NavigationItem navItem =
      navItemLoader.loadByInternalHandle(ModuleConstants.MY_COURSES_CATALOG_NAV_ITEM);

    return navItem.getHref();
  }

  /**
   * getOrgCatalogUrl
   * 
   * @return A href where the url of the Org Catalog can be accessed.
   * @throws PersistenceException 
   * @throws KeyNotFoundException 
   */
  public static String getOrgCatalogUrl()
    throws KeyNotFoundException, PersistenceException
  {
    NavigationItemDbLoader navItemLoader = NavigationItemDbLoader.Default.getInstance();
    final NavigationItem navItem = navItemLoader.loadByInternalHandle(ModuleConstants.ORG_CATALOG_NAV_ITEM);

    return navItem.getHref();
  }

  /**
   * getMyOrgsCatalogUrl
   * 
   * @return A href where the url of the My Org list can be accessed.
   *
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public static String getMyOrgsCatalogUrl() throws KeyNotFoundException, PersistenceException
  {
    final NavigationItemDbLoader navItemLoader = NavigationItemDbLoader.Default.getInstance();
    final NavigationItem navItem =
      navItemLoader.loadByInternalHandle(ModuleConstants.MY_ORGS_CATALOG_NAV_ITEM);

    return navItem.getHref();
  }

  /**
   * Checks whether this user has more course or org enrollments than can be displayed
   * and stores the result in request attributes.
   * 
   * Note - the user is never flagged when coursecontext or groupcontext is set.
   * 
   * @param request
   * @param context
   */
  public static void checkForOverEnrollment(
    final HttpServletRequest request, final Context context)
    throws KeyNotFoundException, PersistenceException
  {
    // Check to see if we've already stored the overEnrolled attribute in
    // the request, to avoid repeating the DB calls.
    final String key = "overEnroll__" + context.getUserId().getExternalString();

    // Cached per user for the life of the request, so repeated calls in one page make only one
    // database query.
    Boolean flag = (Boolean) request.getAttribute(key);
    
    if (flag == null)
    {      
      final boolean inCourseOrGroupContext = 
        context.hasCourseContext() || context.hasGroupContext();
      
      // In a course or group context the result is FALSE and is not cached, so no enrollment count
      // is needed.
      if (! inCourseOrGroupContext)
      {        
        flag = Boolean.valueOf(
            userHasTooManyEnrollments(context.getUserId(), Course.ServiceLevel.FULL));
        
        request.setAttribute(key, flag);
      }
      else
      {
        flag = Boolean.FALSE;
      }
    }

    // Always set, so pages can read overEnrolled without checking for null.
    request.setAttribute("overEnrolled", flag.booleanValue());
            
    // The limit and the My Courses link are set only when the user is flagged, for the message
    // shown to them.
    if (flag.booleanValue())
    {
      request.setAttribute("maxCourses", getMaxNumberOfEnrollmentsToDisplay());
      request.setAttribute("catalogUrl", getMyCoursesCatalogUrl());
    }
  }
}
