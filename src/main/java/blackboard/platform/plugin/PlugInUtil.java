package blackboard.platform.plugin;

import blackboard.data.content.CourseDocument;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.AccessManagerServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.HttpAuthManager;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualSystemException;
import blackboard.util.EditModeUtil;
import blackboard.util.FileUtilEx;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility methods for building plug-in components.
 * 
 *
 */
@PublicAPI
public class PlugInUtil
{
  public static final String PLUGIN_NET_CONTEXT_PATH_PREFIX = "/webapps-net/";
  public static final String PLUGIN_CONTEXT_PATH_PREFIX = "/webapps/";

  /**
   * Cached across all requests and filled in lazily by addCssFile. This field is not synchronized.
   */
  private static StyleExtension _styleExtension;

  /**
   * Returns the configuration directory for the plug-in specified.
   * 
   * @param vid
   *          The vendor id.
   * @param handle
   *          The handle id.
   * @return The directory.
   * @throws PlugInException
   *           If an unrecoverable application error occurs.
   */
  public static File getConfigDirectory(String vid, String handle) throws PlugInException
  {
    return new PlugInConfig(vid, handle).getConfigDirectory();
  }

  /**
   * Returns the content directory for the plug-in specified.
   * 
   * @param vid
   *          The vendor id.
   * @param handle
   *          The handle id.
   * @return The directory.
   * @throws PlugInException
   *           If an unrecoverable application error occurs.
   */
  public static File getContentDirectory(String vid, String handle) throws PlugInException
  {
    try
    {
      PlugInManager pinMgr = PlugInManagerFactory.getInstance();
      PlugIn plugIn = pinMgr.getPlugIn(vid, handle);
      return pinMgr.getPlugInDir(plugIn);
    }
    catch (Exception e)
    {
      throw new PlugInException("Content directory creation failed.", e);
    }
  }

  /**
   * Returns the log directory for the plug-in specified.
   * 
   * @param vid
   *          The vendor id.
   * @param handle
   *          The handle id.
   * @return The log directory.
   */
  public static File getLogDirectory(String vid, String handle)
  {
    // The shared logs/plugins parent is created with privileges, so code running with plug-in
    // permissions can still create it. The per-plug-in folder below is created without privileges.
    final File logDir = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), "logs/plugins");
    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
                                            {
        @Override
        public Object run() throws Exception
        {
          FileUtilEx.mkdirs(logDir);
          return null;
        }
                                            });
    }
    catch (PrivilegedActionException e)
    {
      throw new RuntimeException("Failed to create parent log directory", e);
    }
    // Each plug-in gets its own folder named "<vid>-<handle>", for example "acme-tool".
    File pluginDir = new File(logDir, vid + "-" + handle);
    FileUtilEx.mkdirs(pluginDir);
    return pluginDir;
  }
  
  /**
   * Returns true if user is authorized for at least one of the given set of entitlements, else
   * sends a redirect to the login page (if not logged in) or a "You Don't Have Proper Access"
   * JSP (if logged in but w/o proper entitlement).
   * 
   * @param request
   * @param response
   * @param entitlement
   * @return True if user is authorized or redirect should not happen, else False.
   * @throws PlugInException
   */
  private static boolean isAuthorizedFor(HttpServletRequest request, HttpServletResponse response,
      String[] entitlement) throws PlugInException
  {
    try
    {
      // The authentication redirect is sent first. If the user is not logged in, no access-denied
      // redirect is attempted on the same response.
      if (!ensureAuthenticatedUser(request, response))
      {
        return false;
      }
      if (SecurityUtil.userHasAnyEntitlements(entitlement))
      {
        return true;
      }
      else
      {
        return sendAccessDeniedRedirect(request, response);
      }
    }
    catch (Exception e)
    {
      throw new PlugInException("Authentication failed.", e);
    }
  }
  
  /**
   * 
   * @param request
   * @param response
   * @return True if user is authorized or redirect should not happen, else False.
   * @throws PlugInException
   */
  public static boolean authorizeForSystemAdmin(HttpServletRequest request,
      HttpServletResponse response) throws PlugInException
  {
    return isAuthorizedFor(request, response, new String[] {
        "system.administration.top.VIEW"
    });
  }

  /**
   * 
   * @param request
   * @param response
   * @return True if user is authorized or redirect should not happen, else False.
   * @throws PlugInException
   */
  public static boolean authorizeForCourse(HttpServletRequest request,
      HttpServletResponse response) throws PlugInException
  {
    return isAuthorizedFor(request, response, new String[] {"course.VIEW"});
  }

  /**
   * Performs authorization for access to the Control Panel of a course.
   * 
   * @param request
   * @param response
   * @return True if user is authorized or redirect should not happen, else False.
   * @throws PlugInException
   */
  public static boolean authorizeForCourseControlPanel(HttpServletRequest request,
      HttpServletResponse response) throws PlugInException
  {
    return isAuthorizedFor(request, response, new String[] {PlugInConstants.COURSE_CONTROL_PANEL_VIEW});
  }

  /**
   * Performs authorization for access to editable course section.
   * 
   * @param request
   * @param response
   * @return True if user is authorized or redirect should not happen, else False.
   * @throws PlugInException
   */
  public static boolean authorizeForCourseEditableContent(HttpServletRequest request,
      HttpServletResponse response) throws PlugInException
  {
    return isAuthorizedFor(request, response, new String[] {
      PlugInConstants.MODIFY_COURSE_CONTENT,
      PlugInConstants.CREATE_COURSE_CONTENT});
  }

  /**
   * Performs authorization for modifying course content.
   * 
   * @param request
   * @param response
   * @return True if user is authorized or redirect should not happen, else False.
   * @throws PlugInException
   */
  public static boolean authorizeForCourseControlPanelContent(HttpServletRequest request,
      HttpServletResponse response) throws PlugInException
  {
    return isAuthorizedFor(request, response, new String[] {PlugInConstants.MODIFY_COURSE_CONTENT});
  }

  
  /**
   * Ensures that a user has been authenticated.
   * 
   * @param request
   * @param response
   * @return Whether the user was previously authenticated or not.
   * @throws IOException
   */
  public static boolean ensureAuthenticatedUser(HttpServletRequest request, HttpServletResponse response)
      throws IOException
  {
    BbSession bbSession = BbSessionManagerServiceFactory.getInstance().getSession(request);
    if (!bbSession.isAuthenticated())
    {
      AccessManagerServiceFactory.getInstance().sendLoginRedirect(request, response);
      return false;
    }
    return true;
  }

  /**
   * Sends an access denied redirect.
   * 
   * @param request
   * @param response
   * @return false.
   * @throws IOException
   */
  public static boolean sendAccessDeniedRedirect(HttpServletRequest request, HttpServletResponse response)
      throws IOException
  {
    HttpAuthManager.sendAccessDeniedRedirect(request, response);
    return false;
  }

  /**
   * Returns the navigation item handle for the control panel.
   * 
   * @param courseDoc
   * @return The navigation item handle.
   * @deprecated The course document is not used.
   */
  @Deprecated
  public static String getNavItemHandle(CourseDocument courseDoc)
  {
    return "control_panel";
  }

  /**
   * Returns the editable content return url for the specified ids.
   * 
   * @param contentId
   *          The content id.
   * @param courseId
   *          The course id.
   * @return The editable content return url.
   */
  public static String getEditableContentReturnURL(Id contentId, Id courseId)
  {
    return getEditableContentReturnURL(contentId.toExternalString(), courseId.toExternalString());
  }

  /**
   * Returns the display content return url for the specified ids.
   * 
   * @param contentId
   *          The content id.
   * @param courseId
   *          The course id.
   * @return The content return url.
   */
  public static String getDisplayContentReturnURL(Id contentId, Id courseId)
  {
    return getDisplayContentReturnURL(contentId.toExternalString(), courseId.toExternalString());
  }

  /**
   * Returns the editable content return url for the specified external ids.
   * 
   * @param contentId
   *          The external content id.
   * @param courseId
   *          The external course id.
   * @return The editable content return url.
   */
  public static String getEditableContentReturnURL(String contentId, String courseId)
  {
    String returnUrl = "/webapps/blackboard/content/listContentEditable.jsp?content_id=" + contentId;
    // A null course id leaves out both the parameter and the system-course lookup.
    if (null != courseId)
    {
      // The course_id parameter is omitted from the URL when the course is the System Course.
      Id systemId = null;
      try
      {
        systemId = CourseDbLoader.Default.getInstance().loadSystemCourse().getId();
      }
      catch (Exception e) {} // couldn't load system course, continue anyway and add course_id
      // If the system course cannot be loaded, course_id is added anyway instead of failing.
      if (null == systemId || !systemId.getExternalString().equals(courseId))
        returnUrl += "&course_id=" + courseId;
    }

    // Any non-null navigation mode adds quick mode.
    if (null != NavigationItemControl.getMode())
      returnUrl += "&mode=quick";

    return returnUrl;
  }

  /**
   * Returns the display content return url for the specified external ids.
   * 
   * @param contentId
   *          The external content id.
   * @param courseId
   *          The external course id.
   * @return The content return url.
   */
  public static String getDisplayContentReturnURL(String contentId, String courseId)
  {
    String returnUrl = "/webapps/blackboard/content/listContent.jsp?content_id=" + contentId;
    if (courseId != null)
    {
      returnUrl += "&course_id=" + courseId;
    }
    return returnUrl;
  }

  /**
   * Returns the proper content return url for the specified ids given the current edit mode. 
   * Use this utility method - don't have plugins managing edit mode themselves.
   * 
   * @param contentId The content id.
   * @param courseId The course id.
   * @return The content return url based on current edit mode.
   * @see blackboard.util.EditModeUtil
   */
  public static String getContentReturnURL(Id contentId, Id courseId)
  {
    boolean courseMenuEditMode = EditModeUtil.getEditMode(
        CourseEntitlement.CONFIGURE_COURSE_AREAS.getEntitlementUid());
    if (courseMenuEditMode)
    {
      return getEditableContentReturnURL(contentId, courseId);
    }
    else
    {
      return getDisplayContentReturnURL(contentId, courseId);
    }
  }

  /**
   * Returns the proper content return url for the specified external ids given the current 
   * edit mode. Use this utility method - don't have plugins managing edit mode themselves.
   * 
   * @param contentId The content id.
   * @param courseId The course id.
   * @return The content return url based on current edit mode.
   * @see blackboard.util.EditModeUtil
   */
  public static String getContentReturnURL(String contentId, String courseId)
  {
    boolean courseMenuEditMode = EditModeUtil.getEditMode(
        CourseEntitlement.CONFIGURE_COURSE_AREAS.getEntitlementUid());
    if (courseMenuEditMode)
    {
      return getEditableContentReturnURL(contentId, courseId);
    }
    else
    {
      return getDisplayContentReturnURL(contentId, courseId);
    }
  }

  /**
   * Returns the plug-in manager jsp page url.
   * 
   * @return the plug-in manager page url.
   */
  public static String getPlugInManagerURL()
  {
    return "/webapps/plugins/execute/plugInController";
  }

  /**
   * Returns the SIS Inventory jsp page url.
   * 
   * @return the SIS Inventory page url.
   */
  public static String getSISInventoryPageURL()
  {
    return "/webapps/dataIntegration/execute/dataIntegration/manager?cmd=display";
  }

  /**
   * Returns the Authentication Manager jsp page url.
   * 
   * @return the Authentication Manager page url.
   */
  public static String getAuthenticationManagerPageURL()
  {
    return "/webapps/blackboard/execute/authentication/manager?cmd=display";
  }
  
  /**
   * Returns the URL of the VTBE InsertToEditorAndClose page.
   * 
   * @return the URL.
   */
  public static String getInsertToVtbePostUrl()
  {
    return "/webapps/wysiwyg/ch1/insertToEditorAndClose.jsp";
  }

  /**
   * Creates the uri stem for a specified plug-in identified by vid and handle. If a signed plug-in
   * specifies a context path in its manifest, the context path is used. Otherwise webapps or 
   * webapps-net is used for the deploy type and the handle and vid is used for the folder name.
   * 
   * @param vid
   *          The vendor id.
   * @param handle
   *          The handle id.
   * @return uri stem.
   */
  public static String getUriStem(String vid, String handle)
  {
    try
    {
      VirtualInstallation vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
      return getUriStem(vid, handle, vi);
    }
    catch (Exception e)
    {
      // Any failure produces an empty stem, so callers of getUri get only the path back.
      return "";
    }
  }

  /**
   * Creates the uri stem for a specified plug-in identified by vid and handle in a VI. If a signed plug-in
   * specifies a context path in its manifest, the context path is used. Otherwise webapps or 
   * webapps-net is used for the deploy type and the handle and vid is used for the folder name.
   * 
   * @param vid
   *          The vendor id.
   * @param handle
   *          The handle id.
   * @param vi
   *          The VI.
   * @return The URI.
   */
  public static String getUriStem(String vid, String handle, VirtualInstallation vi)
  {
    // get the plugin
    PlugIn pin = getPlugIn(vid, handle);

    // getPlugIn returns null when the lookup fails. getUriStem then throws on null, and the
    // wrapper above turns that into "".
    return getUriStem(pin, vi);
  }

  /**
   * Creates the uri stem for a specified plug-in in the current VI. If the plug-in was signed and
   * the vendor specified a context path it will be used. If the plug-in was not signed the web app 
   * folder is used.  The web app folder is formed by using the handle and vid are used for the 
   * folder name.
   * 
   * @param pin
   *          The plug-in.
   * @return The URI stem.
   */
  public static String getUriStem(PlugIn pin)
  {
    try
    {
      VirtualInstallation vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
      return getUriStem(pin, vi);
    }
    catch (VirtualSystemException | PersistenceException | UnsetContextException e)
    {
      return "";
    }
  }

  /**
   * If the input string does not already end in slash, ensures it is added.
   * 
   * @param uriStem
   */
  protected static void addEndingSlashIfNecessary(StringBuilder uriStem)
  {
    // An empty builder also gets a slash, so the result is never empty.
    if (uriStem.length() == 0 || uriStem.charAt(uriStem.length() - 1) != '/')
    {
      uriStem.append('/');
    }
  }

  /**
   * Creates the uri stem for a specified plug-in in a VI. If the plug-in was signed and the vendor 
   * specified a context path it will be used. If the plug-in was not signed the web app folder is 
   * used.  The web app folder is formed by using the handle and vid are used for the folder name.
   * 
   * @param pin
   *          The plug-in.
   * @param vi
   *          The VI.
   * @return The URI stem.
   */
  public static String getUriStem(PlugIn pin, VirtualInstallation vi)
  {   
    StringBuilder uriStem=new StringBuilder();

    // isSigned is a Boolean and may be null. Null counts as unsigned here.
    if (pin.isSigned() != null && pin.isSigned())
    {
      PlugInManifest manifest = pin.getManifest();
      // Only signed plug-ins may supply their own context path. Unsigned ones always fall back to
      // the /webapps/ form.
      if (manifest.getContextPath() != null)
      {
        uriStem.append(manifest.getContextPath());
        PlugInUtil.addEndingSlashIfNecessary(uriStem);
        return uriStem.toString();
      }
    }

    // Either the plugin is not signed or we couldn't grab a context path from the manifest
    // so let's fall back to webapps (or webapps-net if deployed in webapps-net)
    if (pin.getDeployType() == PlugIn.DeployType.NET_WEBAPP) 
    {
      uriStem.append(PLUGIN_NET_CONTEXT_PATH_PREFIX);
    }
    else // use regular webapps folder
    {
      uriStem.append(PLUGIN_CONTEXT_PATH_PREFIX);
    }

    // build and return uri stem
    uriStem.append(pin.getUniqueHandle()).append("-").append(vi.getBbUid());

    PlugInUtil.addEndingSlashIfNecessary(uriStem);
    
    return uriStem.toString();
  }

  /**
   * Creates a uri based on the context path stem of the specified plug-in managed by the current 
   * VI, and the path specified.
   * 
   * @param pin
   *          The plug-in metadata.
   * @param path
   *          The path.
   * @return The URI.
   */
  public static String getUri(PlugIn pin, String path)
  {
    try
    {
      VirtualInstallation vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
      return getUriStem(pin, vi) + path;
    }
    catch (Exception e)
    {
      return "";
    }
  }

  /**
   * Creates a uri based on the context path stem of the specified plug-in managed by the current 
   * VI, and the path specified.
   * 
   * @param vid
   *          The vendor id.
   * @param handle
   *          The handle id.
   * @param path
   *          The path.
   * @return The URI.
   */
  public static String getUri(String vid, String handle, String path)
  {
    return getUriStem(vid, handle) + path;
  }

  /**
   * @deprecated
   * @see #getCourseId()
   */
  @Deprecated
  public static Id getCourseId(HttpServletRequest request)
  {
    return getCourseId();
  }

  /**
   * Returns the course id for the current context.
   * 
   * @return the course id or null if not currently in course context.
   */
  public static Id getCourseId()
  {
    return ContextManagerFactory.getInstance().getContext().getCourseId();
  }

  /**
   * Gets the plug-in for the vendor id and handle id specified.
   * 
   * @param vid
   *          The vendor id.
   * @param handle
   *          The handle id.
   * @return The plug-in or null if not found.
   */
  private static PlugIn getPlugIn(String vid, String handle)
  {
    try
    {
      return PlugInManagerFactory.getInstance().getPlugIn(vid, handle);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Gets the tool type for the given navigation item.
   * 
   * @param item the navigation item
   * @return tool type String.
   */
  public static String getToolType(NavigationItem item)
  {
    BbResourceBundle _bundle = BundleManagerFactory.getInstance().getBundle("plugin");
    String family = item.getFamily();
    // Families are checked in order. The ADMIN_ENTRY test only applies when none of the named
    // families above matched.
    if ("admin_main".equals(family))
    {
      return _bundle.getString("tooltype.admin.panel");
    }
    else if ("communication".equals(family))
    {
      return _bundle.getString("tooltype.course.tool");
    }
    else if ("agroup".equals(family))
    {
      return _bundle.getString("tooltype.group.tool");
    }
    else if ("control_panel".equals(family))
    {
      return _bundle.getString("tooltype.generic.tool");
    }
    else if (NavigationItem.ComponentType.ADMIN_ENTRY.equals(item.getComponentType()))
    {
      try
      {
        // For admin entries, the family is taken to be the internal handle of the parent item. Its
        // label is then shown in the tool type.
        NavigationItem parent = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(item.getFamily());
        String parentLabel = NavigationItemControl.createInstance(parent).getLabel();
        return _bundle.getString("tooltype.child.tool", parentLabel);
      }
      catch (Exception e)
      {
        // fall back to the admin panel tool type
        return _bundle.getString("tooltype.admin.panel");
      }
    }
    else if ("0".equals(family))
    {
      return _bundle.getString("tooltype.generic.tool");
    }
    else
    {
      return _bundle.getString("tooltype.course.tool");
    }
  }

  /**
   * Creates a Navigation Item Internal Handle in a standard format so it can be introspected later.
   *
   * Passing in the same input should always yield the same output.
   * @param plugin the plugin requesting the navigation item
   * @param applicationName the name of the application - should evaluate to a blank string ('') for non applications
   * @param linkName the unique identifier to the navigation item link
   * @return a navigation item internal handle
   */
  public static String getNavigationItemInternalHandle(PlugIn plugin, String applicationName, String linkName)
  {
    // The format is "<vendor>-<application>-nav-<link>". For example, vendor "acme", an empty
    // application and link "home" give "acme--nav-home".
    return String.format("%s-%s-nav-%s", plugin.getVendorId(), applicationName, linkName);
  }


  /**
   * Adds a stylesheet to the html page for the navigation item.
   *
   * See {@link StyleExtension#addCssFile(String, String, String, boolean)}
   *
   * @param href the css file resource path relative
   */
  public static void addCssFile(String href)
  {
    addCssFile(href, null, null, false);
  }

  /**
   * Adds a stylesheet to the html page for the navigation item.
   *
   * If no style extension is available yet, it is looked up in the extension registry;
   * if none is found, an error is logged.
   *
   * @param href the css file resource path
   * @param b2vendor the vendor id to use styles from
   * @param b2handle the handle to use styles from
   * @param skipThemeCss set to skip loading the current theme's css
   */
  public static void addCssFile(String href, String b2vendor, String b2handle, boolean skipThemeCss)
  {
    try
    {
      // On the first call the field is null, so the NullPointerException sends control to the
      // lookup below. Any other failure also causes a new lookup.
      _styleExtension.addCssFile(href, b2vendor, b2handle, skipThemeCss);
    }
    catch (Exception e)
    {
      // If file loading fails, try to retrieve the style extension again or log the error
      _styleExtension = (StyleExtension) ExtensionRegistryFactory.getInstance().getExtension("blackboard.platform.styleExtensionImpl");

      if (null == _styleExtension)
      {
        String errorMsg = "Error adding css file given: [href='%s', b2vendor='%s', "
            + "b2handle='%s', skipThemeCss='%s']. No style extension implementation "
            + "found in the system (StyleExtension.EXTENSION_POINT). Check that"
            + " the common-styles B2 is installed and available.";

        LogServiceFactory.getInstance().logError(String.format(errorMsg, href, b2vendor, b2handle, skipThemeCss));
      }

      else
      {
        // The retry is not guarded, so a second failure propagates to the caller.
        _styleExtension.addCssFile(href, b2vendor, b2handle, skipThemeCss);
      }
    }
  }

  static StyleExtension getStyleExtension()
  {
    return _styleExtension;
  }
  
  /**
   * Lets tests install a style extension directly.
   */
  static void setStyleExtension(StyleExtension styleExtension)
  {
    _styleExtension = styleExtension;
  }

}
