package blackboard.data.navigation;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseUtil;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.navigation.CourseNavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;
import blackboard.util.filter.ItemFilterManager;
import blackboard.util.resolver.Resolver;

import java.util.ArrayList;
import java.util.List;

public class NavigationApplicationUtil
{

  /**
   * Static helpers route through this factory instance, so a replacement instance can change the
   * behavior of the Impl methods.
   */
  public static final IFactory<NavigationApplicationUtil> Factory = SingletonFactory.getFactory(new NavigationApplicationUtil());

  /**
   * check whether a course application is enabled at system level.
   *
   * @param applicationName The name of the course app to check.
   *
   * @return Enabled
   */
  public static boolean isCourseAppSystemEnabled(final String applicationName)
  {
    return (Factory.getInstance().isCourseAppSystemEnabledImpl(applicationName));
  }

  /**
   * check whether a course application is enabled at system level
   *
   * @param applicationName The name of the course app to check.
   *
   * @return Enabled
   */
  public boolean isCourseAppSystemEnabledImpl(final String applicationName)
  {
    return isApplicationEnabled(applicationName, ToolSettings.Type.Course);
  }

  /**
   * check whether an organization application is enabled at system level
   *
   * @param applicationName The name of the organization app to check.
   *
   * @return Enabled
   */
  public static boolean isOrgAppSystemEnabled(final String applicationName)
  {
    return (Factory.getInstance().isOrgAppSystemEnabledImpl(applicationName));
  }

  /**
   * check whether an organization application is enabled at system level
   *
   * @param applicationName The name of the organization app to check.
   *
   * @return Enabled
   */
  public boolean isOrgAppSystemEnabledImpl(final String applicationName)
  {
    return isApplicationEnabled(applicationName, ToolSettings.Type.Organization);
  }

  /**
   * check whether a system app is enabled at system level
   *
   * @param applicationName The name of the system app to check.
   *
   * @return Enabled
   */
  public static boolean isSysAppEnabled(final String applicationName)
  {
    return (Factory.getInstance().isSysAppEnabledImpl(applicationName));
  }

  /**
   * check whether a system app is enabled at system level
   *
   * @param applicationName The name of the system app to check.
   *
   * @return Enabled
   */
  public boolean isSysAppEnabledImpl(final String applicationName)
  {
    return isApplicationEnabled(applicationName, ToolSettings.Type.System);
  }

  /**
   * check whether an application of the given type is enabled at system level.
   *
   * @param applicationName The name of the app to check.
   * @param type The type to look for.
   *
   * @return Enabled
   */
  private static boolean isApplicationEnabled(final String applicationName, final ToolSettings.Type type)
  {
    try
    {
      // Any lookup failure gives false, so a missing or broken application reads as disabled,
      // never enabled. Only the persistence failure is logged above debug level.
      return (ToolSettingsManagerFactory.getInstance().loadToolSettings(type, applicationName)
          .getToolEnabledSetting().isAvailable());
    }
    catch (IllegalArgumentException iae)
    {
      LogServiceFactory.getInstance().logDebug("Application - " + applicationName + " is not found", iae);
      return (false);
    }
    catch (ToolSettingsException e)
    {
      LogServiceFactory.getInstance().logDebug("Could not find application " + applicationName + " of type " + type.name(), e);
      return (false);
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Unexpected failure ", e);
      return (false);
    }
  }

  /**
   * check whether the course app is enabled at course level
   *
   * @param applicationName The name of the app to check.
   * @param courseId        The course to check in.
   *
   * @return Enabled
   */
  public static boolean isCourseAppEnabled(final String applicationName, final Id courseId)
  {
    try
    {
      // Organizations use the same loader, so an org id is valid here too, as isOrgAppEnabled
      // relies on.
      CourseToolSettings tts = ToolSettingsManagerFactory.getInstance().loadCourseToolSettings(
          courseId, applicationName, CourseToolSettings.CourseToolType.Application);

      return (tts.getToolEnabledSetting().isAvailable());
    }
    catch (IllegalArgumentException iae)
    {
      LogServiceFactory.getInstance().logDebug("Application - " + applicationName + " is not found", iae);
      return (false);
    }
    catch (ToolSettingsException e)
    {
      LogServiceFactory.getInstance().logDebug("Could not find course/org application " + applicationName, e);
      return (false);
    }
    catch (KeyNotFoundException keyNotFound)
    {
      try
      {
        // The course is reloaded without its row-status filter to learn whether a missing key is
        // expected. Only a course with row status 0 gets an error logged; rows in other states
        // fail quietly.
        Course c = CourseDbLoaderEx.Default_2.getInstance().loadByIdIgnoreRowStatus(courseId);
        if( c.getBbAttributes().getInteger("RowStatus").intValue() == 0 )
        { //only log the error if the course has a normal row status.
          LogServiceFactory.getInstance().logError("Unexpected exception", keyNotFound);
        }
      }
      catch(Throwable t)
      {
        // ThreadDeath is rethrown first; any other failure while checking still logs the original
        // missing-key error.
        ExceptionUtil.checkForThreadDeath(t);
        LogServiceFactory.getInstance().logError("Unexpected exception", keyNotFound);
      }
      return (false);
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Unexpected exception", e);
      return (false);
    }
  }

  /**
   * check whether the Org app is enabled at Org level
   *
   * @param applicationName The name of the app to check.
   * @param orgId           The organization to check in.
   *
   * @return Enabled
   */
  public static boolean isOrgAppEnabled(final String applicationName, final Id orgId)
  {
    // organizations are checked the same way as courses
    return (isCourseAppEnabled(applicationName, orgId));
  }

  /**
   * check whether the course context app is visible to the current user.
   *
   * @return Visible
   */
  public static boolean isVisibleToContext(final String applicationName)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();

    return (isCourseAppVisibleToUser(ctx.getCourse(), ctx.getUser(), ctx.getCourseMembership(), applicationName));
  }

  /**
   * Utility method that determines if the specified course application is available to the user
   * based on a variety of criteria.
   *
   * @param course      Course where the check takes place.
   * @param user        User who's authorization is taken into account.
   * @param cm          User's membership in the specified course context.
   * @param applicationName Application we are checking
   *
   * @return Flag indicating if the specified course navigation application
   *         should be available for the given context settings.
   */
  public static boolean isCourseAppVisibleToUser(Course course, User user,
      CourseMembership cm, String applicationName)
  {
    return isCourseAppVisibleToUser(course, user, cm, applicationName, false);
  }

  /**
   * Utility method that determines if the specified course application is available to the user
   * based on a variety of criteria.
   *
   * @param course      Course where the check takes place.
   * @param user        User who's authorization is taken into account.
   * @param cm          User's membership in the specified course context.
   * @param applicationName Application we are checking
   * @param isGroupNavigationType Boolean specifying if nav type is group or not.
   *
   * @return Flag indicating if the specified course navigation application
   *         should be available for the given context settings.
   */
  public static boolean isCourseAppVisibleToUser(Course course, User user,
      CourseMembership cm, String applicationName, boolean isGroupNavigationType)
  {
    return isCourseAppVisibleToUser(course, user, cm, applicationName, isGroupNavigationType ,false /* checkVisibility */);
  }

  /**
   * Utility method that determines if the specified course application is available to the user
   * based on a variety of criteria.
   *
   * @param course                Course where the check takes place.
   * @param user                  User who's authorization is taken into account.
   * @param cm                    User's membership in the specified course context.
   * @param applicationName       Application we are checking
   * @param isGroupNavigationType Boolean specifying if nav type is group or not.
   * @param checkVisibility       Boolean specifying if tool visibility should be checked.
   *
   * @return Flag indicating if the specified course navigation application
   *         should be available for the given context settings.
   */
  public static boolean isCourseAppVisibleToUser(Course course, User user,
                                                 CourseMembership cm, String applicationName,
                                                 boolean isGroupNavigationType, boolean checkVisibility)
  {
    // Checks run from cheapest context check to database loads, and each returns false on the
    // first failure.
    final boolean isCourseAvailableByDuration = CourseUtil.courseIsAvailableByDuration(
      true, course, null, null, cm);

    if (!isCourseAvailableByDuration)
    {
      return (false);
    }
    if (StringUtil.isEmpty(applicationName))
    {
      return (false);
    }
    if (!userHasAccess(course, user, cm))
    {
      return (false);
    }

    if (isGroupNavigationType)
    {
      return(isGroupAppVisibleToUser(course, user, cm, applicationName));
    }
    return(isCourseAppAvailableToUser(course, user, cm, applicationName, checkVisibility));
  }

  /**
   * Util to check whether the course or org  allows the specific user accessing it.
   */
  public static boolean userHasAccess(Course course, User user, CourseMembership cm)
  {
    if (null == course || null == user)
    {
      return (false);
    }
    User.SystemRole userSystemRole = user.getSystemRole();
    boolean isObserver = ObserverUtil.isObserver(user);
    // Without a membership, a GUEST or a plain USER system role counts as guest; with one, only
    // the membership role decides.
    boolean isGuest = isGuest(userSystemRole, cm);

    //handle special cases for guest and observer access
    if (isObserver && !course.getAllowObservers() && !course.getAllowGuests())
      // observer access is not allowed
      return (false);
    else if (isGuest && !course.getAllowGuests())// guest access is not allowed
      return (false);

    return(true);
  }

  private static boolean isGuest(User.SystemRole userSystemRole, CourseMembership cm)
  {
    return((cm == null && (userSystemRole == User.SystemRole.GUEST || userSystemRole == User.SystemRole.USER)) ||
            (cm != null && RoleUtil.isGuestRole(cm.getRole())));
  }

  /**
   * Utility method that determines if the specified course application is available to the user
   * based on a variety of criteria.
   *
   * @param course      Course where the check takes place.
   * @param user        User who's authorization is taken into account.
   * @param cm          User's membership in the specified course context.
   * @param applicationName Application we are checking
   *
   * @return Flag indicating if the specified course navigation application
   *         should be available for the given context settings.
   */
  public static boolean isCourseAppAvailableToUser(Course course, User user,
      CourseMembership cm, String applicationName)
  {
    return isCourseAppAvailableToUser(course, user, cm, applicationName, false /* checkVisibility */);
  }

  /**
   * Utility method that determines if the specified course application is available to the user
   * based on a variety of criteria.
   *
   * @param course                Course where the check takes place.
   * @param user                  User who's authorization is taken into account.
   * @param cm                    User's membership in the specified course context.
   * @param applicationName       Application we are checking
   * @param checkVisibility       true if tool visibility should be taken into account, false otherwise.
   *
   * @return Flag indicating if the specified course navigation application
   *         should be available for the given context settings.
   */
  public static boolean isCourseAppAvailableToUser(Course course, User user,
                                                   CourseMembership cm, String applicationName,
                                                   boolean checkVisibility)
  {
    try
    {
      if (StringUtil.isEmpty(applicationName))
      {
        return(false);
      }

      User.SystemRole userSystemRole = user.getSystemRole();
      boolean isObserver = ObserverUtil.isObserver(user);
      boolean isGuest = isGuest(userSystemRole, cm);

      // The course id is read without a null check, so callers must pass a non-null course and
      // user. isCourseAppVisibleToUser does this through userHasAccess.
      CourseToolSettings toolSettings = ToolSettingsManagerFactory.getInstance().loadCourseToolSettings(
                              course.getId(), applicationName, CourseToolSettings.CourseToolType.Application);

      //handle special cases for guest and observer access
      if (isObserver && !toolSettings.getObserverAllowedSetting().isAvailable() &&
          !toolSettings.getGuestAllowedSetting().isAvailable())
        // observer access is not allowed
        return (false);
      else if (isGuest && !toolSettings.getGuestAllowedSetting().isAvailable())
        // guest access is not allowed
        return (false);

      boolean isAvailable = toolSettings.getToolEnabledSetting().isAvailable();
      // Visibility is consulted only for an enabled tool and only on request; a disabled tool is
      // never visible.
      if (!isAvailable || !checkVisibility)
      {
        return isAvailable;
      }
      else
      {
        return toolSettings.isVisible();
      }
    }
    catch (IllegalArgumentException iae)
    {
      return (false);
    }
    catch (ToolSettingsException tse)
    {
      return (false);
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Unexpected exception", e);
      return (false);
    }
  }

  private static boolean isGroupAppVisibleToUser(Course course,
                                                 User user,
                                                 CourseMembership cm,
                                                 String applicationName)
  {
    try
    {
      User.SystemRole userSystemRole = user.getSystemRole();
      boolean isObserver = ObserverUtil.isObserver(user);
      boolean isGuest = isGuest(userSystemRole, cm);


      NavigationApplication navApp =
        NavigationApplicationDbLoader.Default.getInstance().loadByApplication(applicationName);
      // Unknown applications and those that are not group tools are never visible in group
      // navigation.
      if (navApp == null || !navApp.isGroupTool())
      {
        return(false);
      }

      // Course and organization groups keep separate enable and access flags on the application.
      if (!course.isOrganization())
      {
        if (!navApp.isCourseGroupEnabled())
        {
          return(false);
        }
        //handle special cases for guest and observer access
        if (isObserver && !navApp.isCourseGroupObserverAccessEnabled() &&
                          !navApp.isCourseGroupGuestAccessEnabled())  // observer access is not allowed
        {
          return (false);
        }
        else if (isGuest && !navApp.isCourseGroupGuestAccessEnabled())// guest access is not allowed
        {
          return (false);
        }
      }
      else
      {
        if (!navApp.isOrgGroupEnabled())
        {
          return(false);
        }
        //handle special cases for guest and observer access
        if (isObserver && !navApp.isOrgGroupObserverAccessEnabled() &&
                          !navApp.isOrgGroupGuestAccessEnabled())  // observer access is not allowed
        {
          return (false);
        }
        else if (isGuest && !navApp.isOrgGroupGuestAccessEnabled())// guest access is not allowed
        {
          return (false);
        }
      }
      CourseNavigationApplication courseApplication =
        CourseNavigationApplicationDbLoader.Default.getInstance().loadByCourseIdAndApplication(course.getId(),
                                                                                               navApp.getApplication());
      // With no per-course row, the system-level group settings already checked decide, so the
      // tool is visible.
      if (null == courseApplication)
      {
        return(true);
      }

      //handle special cases for guest and observer access
      if (isObserver && !courseApplication.getAllowObservers() &&
                        !courseApplication.getAllowGuests())  // observer access is not allowed
        return (false);
      else if (isGuest && !courseApplication.getAllowGuests())// guest access is not allowed
        return (false);

      return (courseApplication.getIsEnabled());
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Unexpected exception", e);
      return(false);
    }
  }

  /**
   * Determines whether the current user is a guest in a course
   * context.
   *
   * This method will check to see if the user is in a course or organization
   * that has allowGuests enabled (for guests).
   *
   * @param ctx  Context to check
   * @param applicationName Application we are checking
   * @param isGroupNavigationType Boolean specifying if nav type is group or not.
   *
   * @return isGuest - true if guest
   */
  public static boolean isCurrentUserAGuestInContext(Context ctx, String applicationName, boolean isGroupNavigationType)
  {
    boolean isPseudoGuest = false;
    // Without a context or application there is nothing to check, so the user is not treated as a
    // guest.
    if (ctx == null || StringUtil.isEmpty(applicationName))
    {
      return(false);
    }

    Course course = ctx.getCourse();
    User user = ctx.getUser();

    try
    {
      CourseToolSettings toolSettings = ToolSettingsManagerFactory.getInstance().loadCourseToolSettings(
                              course.getId(), applicationName, CourseToolSettings.CourseToolType.Application);

      // We need to only set pseudoguest to true if we are an observer (it is possible to have switched roles)
      boolean isObserver = ObserverUtil.isObserver(user);

      // An observer is a pseudo-guest only when the course allows guests and the tool, or the
      // group tool, grants guest access.
      if (isObserver && course.getAllowGuests())
      {
        if (isGroupNavigationType)
        {
          NavigationApplication app = toolSettings.getApplication();
          isPseudoGuest = (!(course.isOrganization())) ? app.isCourseGroupGuestAccessEnabled() :
                                                         app.isOrgGroupGuestAccessEnabled();
        }
        else
        {
          isPseudoGuest = toolSettings.getGuestAllowedSetting().isAvailable();
        }
      }
    }
    catch (ToolSettingsException tse)
    {
      // no tool settings in the course; the observer is not treated as a guest
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Failed to load tool settings", e);
    }

    //now look at the course membership role and user system role
    CourseMembership cm = ctx.getCourseMembership();
    // A guest role, or no membership with a GUEST or USER system role, marks the user a guest even
    // when the tool settings failed to load.
    User.SystemRole userSystemRole = user.getSystemRole();
    if ((cm == null && (userSystemRole == User.SystemRole.GUEST || userSystemRole == User.SystemRole.USER)) ||
        (cm != null && RoleUtil.isGuestRole(cm.getRole())))
    {
      isPseudoGuest = true;
    }

    return(isPseudoGuest);
  }

  /**
   * Throws an exception if the course application is not enabled in the given course.
   */
  public static void assertCourseAppEnabled(final String applicationName, final Course course) throws Exception
  {
    if (!isCourseAppEnabled(applicationName, course.getId()))
    {
      throw (new Exception("Tool is unavailable."));
    }
  }

  /**
   * Resolves the link of the application's navigation item for the given view type.
   *
   * @param applicationName Application whose navigation item is loaded
   * @param isReadOnly      true for the course entry, false for the control panel entry
   * @return the resolved link
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public static String loadNavigationItemByApplicationNameAndViewType(final String applicationName, final boolean isReadOnly)
    throws KeyNotFoundException, PersistenceException
  {
    // Read-only selects the course entry; otherwise the control panel entry is used.
    NavigationItem.ComponentType type = NavigationItem.ComponentType.CP_ENTRY;
    if(isReadOnly){
      type = NavigationItem.ComponentType.COURSE_ENTRY;
    }

    NavigationItem navItem = NavigationItemDbLoader.Default.getInstance().loadByApplicationAndComponentType(applicationName,type, null);

    Resolver resolver = Resolver.getDefaultResolver();

    // The navigation item is used without a null check, so a missing item must be reported by the
    // loader as an exception.
    String link = resolver.resolve(navItem.getHref());
    return link;
  }

  /**
   * For ALL the input list itself is returned, not a filtered copy.
   */
  public static List<CourseToolSettings> applyFilter(final List<CourseToolSettings> settingsList, final NavigationApplicationDbLoader.Filter filter, boolean includeContentHandlers)
  {
    if(NavigationApplicationDbLoader.Filter.ALL == filter)
    {
      return settingsList;
    }

    List<CourseToolSettings> result = new ArrayList<CourseToolSettings>();

    for(CourseToolSettings settings : settingsList)
    {
      if(matchFilter(settings.getApplication(), filter, includeContentHandlers))
      {
        result.add(settings);
      }
    }

    return result;
  }

  /**
   * Determine if application is not passed by the navigation application filters.
   *
   * @param application
   * @return true if application is filtered, false otherwise.
   */
  public static boolean filterNavigationApplication(String application)
  {
    try
    {
      NavigationApplication navApp = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(application);
      return filterNavigationApplication(navApp);
    }
    catch(PersistenceException pe)
    {
      // default return
    }
    // When loading fails, the application is treated as passing the filters.
    return false;
  }

  /**
   * Determine if application is not passed by the navigation application filters.
   *
   * @param navApp
   * @return true if application is filtered, false otherwise.
   */
  public static boolean filterNavigationApplication(NavigationApplication navApp)
  {
    List<NavigationApplication> navApps = new ArrayList<NavigationApplication>();
    navApps.add(navApp);
    // The filter chain works on lists, so the single application is wrapped in one and is filtered
    // when nothing comes back.
    navApps = ItemFilterManager.filterItems("blackboard.platform.navigationApplicationFilter", navApps);

    if(CollectionUtils.isEmpty(navApps))
    {
      return true;
    }
    return false;
  }

  private static boolean matchFilter(NavigationApplication application, final NavigationApplicationDbLoader.Filter filter, boolean includeContentHandlers)
  {
    if(null == application)
    {
      // Settings with no navigation application are taken to be content handlers and are kept only
      // when asked.
      return includeContentHandlers;
    }

    // A valid plug-in or proxy-tool id marks the origin; BB keeps only applications with neither.
    boolean isPlugIn = Id.isValidPkId(application.getPlugInId());
    boolean isProxyTool = Id.isValidPkId(application.getProxyToolId());

    switch(filter)
    {
      case ALL:
      {
        return true;
      }
      case BB:
      {
        return !isPlugIn && !isProxyTool;
      }
      case PLUGIN:
      {
        return isPlugIn;
      }
      case PROXYTOOL:
      {
        return isProxyTool;
      }
      default:
      {
        return false;
      }
    }
  }
}
