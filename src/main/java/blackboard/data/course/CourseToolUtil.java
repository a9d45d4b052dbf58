package blackboard.data.course;

import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.SimpleCourseNavigationApplication;
import blackboard.data.navigation.ToolSettings;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.impl.GuestUtil;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class can be used to simplify the assessment of user visitility/acccess to course navigation tools.
 * When a tool is listed as enabled in the Main Menu, it may still not be visible to the current course user for one or more of the following cases:
 * <ul>
 * <li>instructor only tools in the control panel for students and TAs</li>
 * <li>tools with restricted release</li>
 * <li>disabled tools for the current course instance</li>
 * </ul>
 * The methods of this class can be used to determine the students' eyeview of course navigation tools.
 *
 */

@PublicAPI
@SuppressWarnings("serial")
public class CourseToolUtil
{
  private static final String APP_RESOURCE_BUNDLE = "application";
  private static final String APP_CONTENT_BUNDLE = "content";

  /**
   * Given a course tool's internal application name (application.getApplicationName()), determine if
   * that course tool is visible for the currently logged in user in the current course context.
   *
   * @param application The name of the course tool to check for user visibility.
   * @return True if the course tool exists and is currently visible to the logged in user, false otherwise.
   * @see NavigationApplication#getApplicationName()
   * @throws PersistenceException if an error occurs during persistence
   */
  public static boolean isToolAvailableForCurrentCourseUser(String application)
    throws PersistenceException
  {
    // Course and membership come from the current request context and may be null outside a
    // course; they are passed on unchecked.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    return isToolAvailableForCourseUser(application, ctx.getUser(), ctx.getCourse(),  ctx.getCourseMembership());
  }

  /**
   * Given a course tool's internal application name (application.getApplicationName()), determine if
   * that course tool is visible for a the user corresponding to the CourseMembership specified, in the
   * course specified in the CourseMembership object.  See the alternative isToolAvailableForCourseUser
   * method for more information.
   *
   * @param application The name of the course tool (i.e. application.getApplicationName())
   * to check for user visibility.
   * @param membership A CourseMembership object representing course membership for a specific course and user
   * for which to evaluate the visibility of the specified tool.
   * @return True if the course tool exists and is currently visible to the specified user in the course specified
   * in the CourseMembership object.  False otherwise.
   * @see NavigationApplication#getApplicationName()
   * @throws PersistenceException if an error occurs during persistence
   */
  public static boolean isToolAvailableForCourseUser(String application, CourseMembership membership)
    throws PersistenceException
  {
    // Loads both course and user from the membership ids, so a membership pointing at a deleted
    // course or user surfaces as a PersistenceException.
    Course course = CourseDbLoader.Default.getInstance().loadById(membership.getCourseId());
    User user = UserDbLoader.Default.getInstance().loadById(membership.getUserId());

    return isToolAvailableForCourseUser(application, user, course, membership);
  }

  /**
   * Determine if a course tool is visible for a specific user in a specific course.
   *
   * Given a course tool's internal application name (application.getApplicationName()), determine if
   * that course tool is visible for a the given <code>blackboard.data.user.User</code> in the context of the
   * given <code>blackboard.data.course.Course</code>.<br><br> Note there exists an alternative method
   * <code>isToolAvailableForCurrentCourseUser</code> which can be used when the User and Course parameters are
   * not already available - the current course context will be retrieved from the user's session.
   *
   * The user's course membership is loaded here; if none exists, visibility is evaluated without one.
   *
   * @param application The name of the course tool (i.e. application.getApplicationName())
   * to check for user visibility.
   * @param user User for which to evaluate the visibility of the specified tool in the given course.
   * @param course Course in which to evaluate the visibility of the specified tool for the given user.
   * This course should be the actual course, do not use a root course in place of a section course.
   * @return True if the course tool is visible for the given user in the given course, false otherwise.
   * @see NavigationApplication#getApplicationName()
   * @throws PersistenceException if an error occurs during persistence
   */
  public static boolean isToolAvailableForCourseUser(String application, User user, Course course)
    throws PersistenceException
  {
    CourseMembership membership = null;
    try
    {
      // A missing membership is not an error here: the lookup failure is logged and visibility is
      // evaluated with a null membership.
      membership = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(course.getId(), user.getId());
    }
    catch (KeyNotFoundException knfe)
    {
      String msg = "No membership for user <" + user.getUserName() + "> and course <" + course.getCourseId() + ">.";
      LogServiceFactory.getInstance().logDebug(msg);
    }
    catch (PersistenceException e)
    {
      String msg = "Unexpected exception loading membership for user <" + user.getUserName() + "> and course <" + course.getCourseId() + ">.";
      LogServiceFactory.getInstance().logError(msg, e);
    }

    return isToolAvailableForCourseUser(application, user, course, membership);
  }

  /**
   * Determine if a course tool is visible for a specific user in a specific course. Same as the other
   * <code>isToolAvailableForCourseUser</code> methods except the user's CourseMembership object is required.
   *
   * @param application The name of the course tool to identify.
   * @param user User for which to evaluate the visibility of the specified tool in the given course.
   * This course should be the actual course, do not use a root course in place of a section course.
   * @param course Course in which to evaluate the visibility of the specified tool for the given user.
   * @param membership A CourseMembership object representing course membership for a specific course and user
   * for which to evaluate the visibility of the specified tool.
   * @return True if the course tool is visible for the given user in the given course, false otherwise.
   * @see NavigationApplication#getApplicationName()
   * @throws PersistenceException if an error occurs during persistence
   */
  public static boolean isToolAvailableForCourseUser(String application, User user, Course course,
                                                     CourseMembership membership)
    throws PersistenceException
  {
    // Empty or null application names are treated as always visible, without checking user or
    // course.
    if(StringUtil.isEmpty(application))
    {
      return true;
    }

    return NavigationApplicationUtil.isCourseAppVisibleToUser(course, user, membership, application);
  }

/**
   * Determine if a course tool is visible for a specific user in a specific course. This is same as
   * the other <code>isToolAvailableForCourseUser</code> methods, except that the caller decides whether
   * the tool's visibility setting is taken into account.
   *
   * @param application The name of the course tool to identify.
   * @param user User for which to evaluate the visibility of the specified tool in the given course.
   * This course should be the actual course, do not use a root course in place of a section course.
   * @param course Course in which to evaluate the visibility of the specified tool for the given user.
   * @param membership A CourseMembership object representing course membership for a specific course and user
   * for which to evaluate the visibility of the specified tool.
   * @param considerVisibility True if the tool's visibility setting should be considered, false otherwise.
   * @return True if the course tool is visible for the given user in the given course, false otherwise.
   * @see NavigationApplication#getApplicationName()
   */
  public static boolean isToolAvailableForCourseUser(String application, User user, Course course,
      CourseMembership membership, boolean considerVisibility)
  {
    // Same empty-name rule as the other overloads: empty or null counts as visible.
    if(StringUtil.isEmpty(application))
    {
      return true;
    }

    // Unlike the four-argument overload this declares no PersistenceException, and the extra false
    // is passed straight to the navigation check.
    return NavigationApplicationUtil.isCourseAppVisibleToUser(course, user, membership, application, false, considerVisibility);
  }

  /**
   * Determines whether or not the given user and CourseMembership object in the context of the current course indicate the user
   * as type "Guest".
   *
   * @param user User for which to evaluate guest status
   * @param membership CourseMembership object for which to evaluate guest status
   * @return True if the user is a guest, false otherwise.
   */
  public static boolean isGuestUser(User user, CourseMembership membership)
  {
    // Guest status depends on both the user and the membership as judged by GuestUtil.
    if(GuestUtil.isGuest(user, membership))
    {
      return true;
    }

    return false;
  }

  /**
   * Retrieves a list of SimpleCourseNavigationApplication objects given the course Id and course tool type.
   * This not guarantee ordering of tools as defined by the instructor.
   * @param courseId Course in which to retrieve tools.
   * @param type Type of tools to retrieve.  This value is required and must be non-null.
   * @param filter Used to subset tools by provided filter; defaults to BB when null.
   * @param excludeInUseItems True if only tools not in use should be returned, false if all tools should be returned.
   * @return List of SimpleCourseNavigationApplication objects, sorted by localized label.
   * The Enabled, Visible, AllowGuest, and AllowObserver flags correspond to the
   * edit menu so calling logic can determine the effective visibility of the tool.
   * @throws PersistenceException if an error occurs during persistence.
   */
  @SuppressWarnings("deprecation")
  public static List<SimpleCourseNavigationApplication> getCourseToolsByTypeAndFilter(Id courseId,
                                                                                      NavigationApplicationDbLoader.Type type,
                                                                                      NavigationApplicationDbLoader.Filter filter,
                                                                                      boolean excludeInUseItems)
    throws PersistenceException
  {
    // Fails fast with an unchecked exception before any database work; a null filter is allowed
    // and defaulted below.
    if(type == null || courseId == null)
    {
      throw new IllegalArgumentException("Valid type and courseId must be specified.");
    }

    if(filter == null)
    {
      // Null filter is treated as BB, so callers get the BB subset unless they ask otherwise.
      filter = NavigationApplicationDbLoader.Filter.BB;
    }

    List<CourseToolSettings> courseToolSettings = ToolSettingsManagerFactory.getInstance().loadAllCourseToolSettings(courseId, CourseToolSettings.CourseToolType.Application, false);
    // Filtering happens before conversion so tools outside the filter never trigger the per-tool
    // database loads below.
    courseToolSettings = NavigationApplicationUtil.applyFilter(courseToolSettings, filter, false);

    return sortCourseTools(parseSimpleCourseNavApp(courseToolSettings, excludeInUseItems));
  }

  /**
   * Utility method to convert a list of CourseToolSettings to a list of SimpleCourseNavigationApplication.
   * Tools that are locked off are skipped.
   * @param courseToolSettings CourseToolSettings list to parse
   * @param excludeInUseItems: if true, only tools not in use are returned, else all tools are returned.
   * @return Populated list of SimpleCourseNavigationApplication.  This list should be sorted before
   * exposing to third-parties.
   * @see {@link #sortCourseTools(List)}
   * @throws KeyNotFoundException if loading from the database fails
   * @throws PersistenceException if an error occurs during persistence
   */
  @SuppressWarnings("deprecation")
  private static List<SimpleCourseNavigationApplication> parseSimpleCourseNavApp(List<CourseToolSettings> courseToolSettings, boolean excludeInUseItems)
    throws KeyNotFoundException, PersistenceException
  {
    List<SimpleCourseNavigationApplication> simpleCourseNavApps = new ArrayList<SimpleCourseNavigationApplication>();

    for(CourseToolSettings setting : courseToolSettings)
    {
      // Only LockedOff is excluded here; tools that are merely disabled are still returned with
      // Enabled set to false.
      if(setting.getToolEnabledSetting().getAvailability() != ToolSettings.Availability.LockedOff)
      {
        NavigationItem navItem = null;
        try
        {
          // Loaded once per tool, so the database cost grows with the number of settings, plus one
          // more query per tool when excludeInUseItems is true.
          navItem = NavigationItemDbLoader.Default.getInstance().loadByApplicationAndComponentType(setting.getIdentifier(), NavigationItem.ComponentType.COURSE_ENTRY);
        }
        catch (KeyNotFoundException e)
        {
          continue;  // tools without a course entry navigation item are skipped
        }

        // The in-use check needs the navigation item's internal handle, so it is only done when an
        // item was loaded; a null item skips the check and the tool is kept.
        if(navItem != null && excludeInUseItems)
        {
          List<CourseToc> tocList = CourseTocDbLoader.Default.getInstance().loadByCourseIdAndInternalHandle(setting.getCourseId(),
                                                                                                            navItem.getInternalHandle());
          // A tool counts as in use when the course has at least one table-of-contents entry
          // pointing at its handle.
          if(CollectionUtils.notEmpty(tocList))
          {
            continue;  // tool is used and user only wants unused tools
          }
        }

        // Any settings type other than Course is reported as ORG.
        NavigationApplicationDbLoader.Type type = setting.getType() == ToolSettings.Type.Course ? NavigationApplicationDbLoader.Type.COURSE : NavigationApplicationDbLoader.Type.ORG;
        Id appId = setting.getCourseApplicationId();
        // Tools with no course application id are reported with the id string "0".
        String strAppId = (appId == null  ? "0" : IdWrapper.getPk1AsString(appId));
        SimpleCourseNavigationApplication simpleCourseNavApp = new SimpleCourseNavigationApplication(strAppId,
                                                                                                     setting.getIdentifier(),  // application name
                                                                                                     type,
                                                                                                     setting.getApplicationLabel(),
                                                                                                     IdWrapper.getPk1AsString(setting.getCourseId()));
        // These flags mirror the edit-menu settings; callers combine them to work out effective
        // visibility, this method does not.
        simpleCourseNavApp.setEnabled(setting.getToolEnabledSetting().isAvailable());
        simpleCourseNavApp.setVisible(setting.isVisible());
        simpleCourseNavApp.setAllowGuest(setting.getGuestAllowedSetting().isAvailable());
        simpleCourseNavApp.setCanAllowGuest(setting.getGuestAllowedSetting().isApplicable());
        simpleCourseNavApp.setAllowObserver(setting.getObserverAllowedSetting().isAvailable());
        simpleCourseNavApp.setCanAllowObserver(setting.getObserverAllowedSetting().isApplicable());

        NavigationApplication app = setting.getApplication();
        if(app != null)
        {
          Id pluginId = app.getPlugInId();
          Id proxyToolId = app.getProxyToolId();
          if(pluginId != null)
          {
            simpleCourseNavApp.setPluginId(pluginId.toExternalString());
          }
          if(proxyToolId != null)
          {
            simpleCourseNavApp.setProxyToolId(proxyToolId.toExternalString());
          }
        }

        simpleCourseNavApps.add(simpleCourseNavApp);
      }
    }

    return simpleCourseNavApps;
  }

  /**
   * Sorts the given List of SimpleCourseNavigationApplication items by the CourseTool's localized label.
   *
   * @param unsortedList List of SimpleCourseNavigationApplication objects to sort.
   * @return List of SimpleCourseNavigationApplication objects sorted by their localized labels.
   * @throws PersistenceException if an error occurs during persistence
   */
  @SuppressWarnings("deprecation")
  public static List<SimpleCourseNavigationApplication> sortCourseTools(List<SimpleCourseNavigationApplication> unsortedList)
    throws PersistenceException
  {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("coursemenu");
    // The symbol is read once per call and shared by every disabled tool in the list.
    String unavailableToolSymbol = bundle.getString("unavailableToolSymbol");

    List<SimpleCourseNavigationApplication> result = new ArrayList<SimpleCourseNavigationApplication>();
    Map<String, SimpleCourseNavigationApplication> resultMap = new TreeMap<String, SimpleCourseNavigationApplication>();

    // A null input yields an empty list rather than an exception.
    if(unsortedList != null)
    {
      for(SimpleCourseNavigationApplication app : unsortedList)
      {
        // Skip the Portfolio tool while Portfolio is disabled
        if (PortfolioToolsUtil.isPortfolioToolAndPortfolioIsDisabled(app.getApplicationName()))
        {
          continue;
        }

        // Skip content tools
        if(app.getApplicationName().contains(APP_CONTENT_BUNDLE))
        {
          continue;
        }

        String strLabel = getLocalizedLabelForCourseTools(app.getApplicationLabel(), app.getPluginId(), APP_RESOURCE_BUNDLE);

        // Tag-on unavailable tool symbol to tool's name
        if(!app.isEnabled())
        {
          // The suffix becomes part of the stored label and the sort key, so disabled tools sort
          // by "Label" + " " + symbol and callers see the symbol in getApplicationLabel().
          strLabel += " " + unavailableToolSymbol;
        }

        // Mutates the caller's objects: after this call each item's label is the localized display
        // string, not the original bundle key, so sorting the same list twice would look up the
        // already-localized text as a key.
        app.setApplicationLabel(strLabel);
        // Keys are the localized labels after the unavailable suffix is appended, so two tools
        // with the same final label keep only the one added last, and an enabled and a disabled
        // tool with the same base label stay distinct.
        resultMap.put(strLabel, app);
      }

      // TreeMap iteration is ascending String order of the labels (case-sensitive natural
      // ordering, not locale collation), which gives the sorted result.
      result.addAll(resultMap.values());
    }
    return result;
  }

  /**
   * Returns localized String for course tools. Lowest priority is given to default's application
   * resourcebundle (which is also used as a fallback).
   *
   * @param strLabelKey - bundle key for localization mapping.
   * @param strPluginId - pluginId for plugin-provided tools; null or empty for non-plugin entries.
   * @param strResourceBundle - default bundle to use as fallback.
   * @return String localized.
   * @throws PersistenceException if an error occurs during persistence
   */
  public static String getLocalizedLabelForCourseTools(String strLabelKey, String strPluginId, String strResourceBundle)
    throws PersistenceException
  {
    // Stays empty when the key is null or empty, so callers get "" rather than null in that case.
    String strLabel = "";

    // Try the plugin bundle first, then the given service bundle, then fall back to the key itself
    if(StringUtil.notEmpty(strLabelKey))
    {
      if(StringUtil.notEmpty(strPluginId))
      {
        // A plugin id string that cannot be turned into a real id is skipped and lookup falls
        // through to the service bundle.
        Id pluginId = Id.generateId(PlugIn.DATA_TYPE, strPluginId);
        if(pluginId != Id.UNSET_ID)
        {
          PlugInManager pluginMgr = PlugInManagerFactory.getInstance();
          // Only localized plugins have their own bundle; others go straight to the service
          // bundle.
          if(pluginMgr.isPlugInLocalized(pluginId))
          {
            strLabel = LocalizationUtil.getBundleString("common", strLabelKey, pluginId);
          }
        }
      }

      // An empty result from the plugin bundle also falls through to the service bundle, not only
      // a missing plugin.
      if(StringUtil.isEmpty(strLabel))
      {
        if(StringUtil.isEmpty(strResourceBundle))
        {
          // Reassigns only the local parameter; an empty bundle name means the default application
          // bundle.
          strResourceBundle = APP_RESOURCE_BUNDLE;
        }
        strLabel = LocalizationUtil.getServiceBundleString(strResourceBundle, strLabelKey);
      }

      if(StringUtil.isEmpty(strLabel))
      {
        // Last resort: the raw key is shown, so a missing translation yields the key text instead
        // of an empty label.
        strLabel = strLabelKey;
      }
    }

    return strLabel;
  }

  /**
   * Convenience method for simple entitlement check
   * @return true if current user is entitled to configure tools.
   */
  public static boolean canUserConfigureTools()
  {
    return CourseEntitlement.COURSE_CONFIGURE_TOOLS_EXECUTE.isEntitled();
  }
}
