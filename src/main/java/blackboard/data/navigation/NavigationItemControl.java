package blackboard.data.navigation;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerExFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.ToolSettingsManager;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.observer.ObserverAssociationManagerFactory;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.navigation.tab.TabManagerFactory;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.ui.strategy.UiStrategy;
import blackboard.util.ImageUrlUtil;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.ApplicationResolver;
import blackboard.util.resolver.ContentResolver;
import blackboard.util.resolver.CourseResolver;
import blackboard.util.resolver.CourseRoleResolver;
import blackboard.util.resolver.GroupResolver;
import blackboard.util.resolver.NavigationResolver;
import blackboard.util.resolver.ReportLabelResolver;
import blackboard.util.resolver.Resolver;
import blackboard.util.resolver.ResolverComponent;
import blackboard.util.resolver.SystemRegistryResolver;
import blackboard.util.resolver.SystemRoleResolver;
import blackboard.util.resolver.TabResolver;
import blackboard.util.resolver.TargetUserResolver;
import blackboard.util.resolver.UserResolver;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Special control for navigation items.
 */
public final class NavigationItemControl
{
  /**
   * Quick mode parameter. 
   */
  public static final String QUICK_MODE = "&mode=quick";

  /**
   * Request attribute that will hold the mode.
   */
  public static final String QUICK_MODE_ATTR = "quick_mode";
  
  /**
   * Request attribute that will flag whether the mode has been set or not
   */
  public static final String QUICK_MODE_SET = "quick_mode_set";
  
  /** The NavigationItem represented. */
  private final NavigationItem _ni;

  /** The NavigationApplication, if it exists for this NavigationItem. */
  private final NavigationApplication _na;
  
  /** Used for encoding labels. */
  private final Tab _tab;
  
  private final Course _course;
  private final User _user;
  private final Group _group;
  private final Content _content;
  private final CourseMembership _courseMembership;
  private ToolSettings _toolSetting;
  private List<NavigationItemControl> _ancestors;
  private List<NavigationItemControl> _children;
  private UiStrategy _uiStrategy;

  /** Parameters to be passed when this navigation item used in bridge. */
  private String _bridgeParameters;
  
  private String _cachedLabel;
  private String _cachedDisplayLabel;
  
  private NavigationItemControl(NavigationItem ni, NavigationApplication na, Tab tab)
  {
    this(ni, na, tab, ContextManagerFactory.getInstance());
  }
  
  @VisibleForTesting
  NavigationItemControl(NavigationItem ni, NavigationApplication na, Tab tab, ContextManager contextManager)
  {
    _ni = ni;
    _na = na;
    _tab = tab;
    Context ctx = contextManager.getContext();
    // The system course stands in for a missing context course. It can still be null if loading it
    // fails.
    _course = getSafeCourse(ctx.getCourse());
    _user = ctx.getUser();
    _group = ctx.getGroup();
    _content = ctx.getContent();
    _courseMembership = ctx.getCourseMembership();
       
    try
    {
      // A load failure is treated like having no tool settings, so that layer of the availability
      // check is skipped.
      _toolSetting = getToolSettings(_course);
    }
    catch(PersistenceException pe)
    {
      _toolSetting = null;
    }
  }

  public NavigationItem getNavigationItem()
  {
    return _ni;
  }
  
  /**
   * Returns the unresolved label from the NavigationItem/NavigationApplication.
   * @return The persistent label.
   */
  public String getPersistentLabel()
  {
    return _ni.getPersistentLabel();
  }
  
  public String getLabel()
  {
    return getLabel(_course, _user, _group, _content);
  }

  /**
   * Computed once from the context fields captured at construction; later context changes are not
   * reflected.
   */
  public String getCachedLabel() 
  {
    if (_cachedLabel == null) 
    {
      _cachedLabel = getLabel();
    }
    return _cachedLabel;
  }

  
  
  /**
   * Returns the appropriate label for the NavigationItem/NavigationApplication.
   * @param crs The course context (could be null).
   * @param usr The user context (could be null). 
   * @param grp The group context (could be null).
   * @return The label text value.
   */
  public String getLabel(Course crs, User usr, Group grp)
  {
    return getLabel(crs, usr, grp, null);
  }
  
  /**
   * Returns the appropriate label for the NavigationItem/NavigationApplication.
   * @param crs The course context (could be null).
   * @param usr The user context (could be null). 
   * @param grp The group context (could be null).
   * @param content The content context (could be null).
   * @return The label text value.
   */
  public String getLabel(Course crs, User usr, Group grp, Content content)
  {
    // Only items with an application try the localized label. A null result falls back to the
    // stored label.
    if (_na != null)
    {
      String value = getLocalizedString(_ni.getPersistentLabel());
      
      if (value != null)
        return value;
    }
    
    /*
     * Either not localized, or an unexpected error occurred in
     * trying to retrieve the localized value. Return the default value.
     */
    return encodeParameters(_ni.getLabel(), crs, usr, grp, content, _courseMembership);
  }
  
  public String getUserLabel()
  {
    return getUserLabel(_course, _user, _group, _content);
  }
  
  public String getUserLabel(Course crs, User usr, Group grp)
  {
    return getUserLabel(crs, usr, grp, null);
  }
  

  /**
   * Returns the appropriate user-supplied label for the NavigationItem/NavigationApplication.
   * @param crs The course context (could be null).
   * @param usr The user context (could be null). 
   * @param grp The group context (could be null).
   * @param content The content context (could be null).
   * @return The label text value.
   */
  public String getUserLabel(Course crs, User usr, Group grp, Content content)
  {
    return encodeParameters(_ni.getUserLabel(), crs, usr, grp, content, _courseMembership);
  }
  
  /**
   * Returns the full NavigationItem href.
   * 
   * @deprecated Use the version with the HttpServletRequest argument.
   * 
   * @param host
   *          The host (server and port).
   * @return The full URL.
   */
  @Deprecated
  public String getFullUrl(String host)
  {
    return getFullUrl(host, _course, _user, _group);
  }
  
  /**
   * @param request The request, for determining host and context path
   * @return The full NavigationItem href.
   */
  public String getFullUrl(HttpServletRequest request)
  {
    return getFullUrl(request, _course, _user, _group);
  }

  /**
   * Returns the full NavigationItem href. It handles the case the url is a Javascript href.
   * 
   * @deprecated Use the version with the HttpServletRequest argument.
   * 
   * @param host
   *          The host (server and port).
   * @param crs
   *          The current course.
   * @param usr
   *          The current user.
   * @param grp
   *          The current group.
   * @return The full URL.
   */
  @Deprecated
  public String getFullUrl(String host, Course crs, User usr, Group grp)
  {
    String url = getUrl(crs, usr, grp);
    // javascript: and mailto: URLs are returned as they are, without host prefixing.
    if (!url.startsWith("javascript:") && !url.startsWith("mailto:"))
      url = UrlUtil.calculateFullUrl(host, url, true);
    return url;
  }

  /**
   * Returns the full NavigationItem href. It handles the case the url is a Javascript href.
   * 
   * @param request The request.
   * @param crs
   *          The current course.
   * @param usr
   *          The current user.
   * @param grp
   *          The current group.
   * @return The full URL.
   */
  public String getFullUrl(HttpServletRequest request, Course crs, User usr, Group grp)
  {
    String url = getUrl(crs, usr, grp);
    if (!url.startsWith("javascript:") && !url.startsWith("mailto:"))
      url = UrlUtil.calculateFullUrl(request, url, true);
    return url;
  }

  public String getCachedDisplayLabel() 
  {
    if (_cachedDisplayLabel == null)
    {
      _cachedDisplayLabel = getDisplayLabel();
    }
    return _cachedDisplayLabel;
  }
  
  /**
   * Convenience method for retrieving the item's user label, if it has one, or, if label is default, retrieves
   * the regular item label and label parameters.
   * @return label parameters
   *
   */
  public String getDisplayLabel()
  {
    String userLabel = _ni.getUserLabel();
    return StringUtil.isEmpty(userLabel) ? getLabel() : userLabel;
  }
  
  /**
   * Convenience method for retrieving the item's user label and redirect url, if it has one.
   * @return label url
   *
   */
  public  String getDisplayUrl()
  {
    String userUrl = _ni.getRedirectUrl();
    // A stored redirect URL takes precedence. It is resolved and gets bridge and quick-mode
    // parameters like getUrl.
    return StringUtil.isEmpty(userUrl) ? getUrl() : getRedirectUrl();
  }
  
  /**
   * Retrieves the mode for the current request. 
   * @return the mode; null if not set
   */
  public static String getMode()
  {
    ContextManager cm = ContextManagerFactory.getInstance();
    Context ctx = cm.getContext();
    String mode = (String) ctx.getAttribute(QUICK_MODE_ATTR);
    Boolean isSet = (Boolean) ctx.getAttribute(QUICK_MODE_SET);
    // The lookup result is cached in the context for the request, including a null result, so the
    // session is read at most once per request.
    if (isSet == null || !isSet)
    {
      BbSession bbSession = ctx.getSession();
      try
      {
        if (bbSession != null)
          mode = bbSession.getGlobalKey("content.edit.mode");
        // Only a mode starting with "q" or "Q" counts as quick mode; any other stored value is
        // dropped to null.
        if (mode != null && !(mode.indexOf("q") == 0 || mode.indexOf("Q") == 0))
          mode = null;
      }
      catch(PersistenceException e)
      {
        // ignore error and keep the mode found so far
      }
      // Also reached after a PersistenceException, so a failed lookup is cached as well.
      ctx.setAttribute(QUICK_MODE_ATTR, mode);
      ctx.setAttribute(QUICK_MODE_SET, Boolean.TRUE);
    }
    return mode;
  }
  
  /**
   * Add 'node bridge' parameters to a URL if they have been defined.
   * @param _encoded url or url fragment to which parameters should be added
   */
  private void addBridgeParams(StringBuilder _encoded)
  {
    if (StringUtil.notEmpty(_encoded.toString()) && StringUtil.notEmpty(_bridgeParameters))
    {
      // Picks "?" or "&" by whether a query already exists, e.g. "/x" becomes "/x?p=1", and
      // "/x?a=1" becomes "/x?a=1&p=1".
      _encoded.append((_encoded.indexOf("?") == -1) ? "?" : "&");
      _encoded.append(_bridgeParameters);
    }
  }
  
  /**
   * Retrieves the resolved redirect url with query parameters. If it doesn't have query parameters, no quick mode
   * is applied.
   * @return url; may be an empty string
   */
  public String getRedirectUrl()
  {
    StringBuilder _encoded = new StringBuilder(encodeParameters(_ni.getRedirectUrl(), _course, _user, _group, _content, _courseMembership));
    addBridgeParams(_encoded);
    // Quick mode is appended only to URLs that already have a query string, since it starts with
    // "&".
    if (null != getMode() && _encoded.indexOf("?")>-1)
      _encoded.append(NavigationItemControl.QUICK_MODE);
    return _encoded.toString();
  }

  public String getUrl()
  {
    return getUrl(_course, _user, _group, _content);
  }

  public String getUrl(Course crs, User usr, Group grp)
  {
    return getUrl(crs, usr, grp, null);
  }

  public String getUrl(Course crs, User usr, Group grp, Content content)
  {
    StringBuilder tempUrl = new StringBuilder(encodeParameters(_ni.getHref(), crs, usr, grp, content, _courseMembership));
    addBridgeParams(tempUrl);
    // javascript: hrefs never get the quick-mode suffix, but they can still receive bridge
    // parameters.
    if (null != getMode() && !tempUrl.toString().startsWith("javascript:") && tempUrl.indexOf("?")>-1)
      tempUrl.append(NavigationItemControl.QUICK_MODE);
    return tempUrl.toString();
  }

  public String getDescription()
  {
    if (_na != null)
    {
      String value = getLocalizedString(_ni.getDescription());

      if (value != null)
        return value;
    }

    /*
     * Either not localized, or an unexpected error occurred in
     * trying to retrieve the localized value. Return the default value.
     */
    return getDescription(_course, _user, _group, _content);
  }

  public String getDescription(Course crs, User usr, Group grp) 
  {
    return getDescription(crs, usr, grp, null);
  }

  public String getDescription(Course crs, User usr, Group grp, Content content)
  {
    return encodeParameters(_ni.getDescription(), crs, usr, grp, content, _courseMembership);
  }

  String getLocalizedString(String key)
  {
    if (_na == null)
      return key;

    Id plugInId = _na.getPlugInId();

    //No plugin, does the NavigationApplication retrieve its label
    //from Blackboard itself?
    if (plugInId != Id.UNSET_ID)
    {
      PlugInManager plgMgr = PlugInManagerFactory.getInstance();

      // if the plugin has not been localized, return default
      if (plgMgr.isPlugInLocalized(plugInId) == false)
        return null;

      String localizedValue = LocalizationUtil.getBundleString("common", key, plugInId);
      
      // now need to resolve the label
      return encodeParameters(localizedValue, _course, _user, _group, _content, _courseMembership);
    }
    else
    {
      Id proxyToolId = _na.getProxyToolId();

      //no proxy tool, the label must be persisted.
      if (proxyToolId == Id.UNSET_ID)
      {
        return null;
      }

      String localizedValue = LocalizationUtil.getBundleString(key, proxyToolId);

      // A missing proxy-tool bundle key returns null, and the caller then falls back to the stored
      // value.
      return (localizedValue != null) ? encodeParameters(localizedValue, _course, _user, _group, _content, _courseMembership) : localizedValue;
    }
  }

  public String getHandle()
  {
    return _ni.getInternalHandle();
  }

  public Boolean getLaunchInd()
  {
    return _ni.getLaunchInd();
  }

  public String getTarget()
  {
    return _ni.getTarget();
  }

  /**
   * Returns the item's compact icon.
   * 
   * @return The small icon.
   */
  public String getSmallIcon()
  {
    String icon = "";
    if ( _na != null )
    {
      icon = _na.getSmallIcon();
    }

    if ( StringUtil.isEmpty(icon) && null != _ni )
    {
    	//If icon is empty, deal with a valid Content Area with no assigned image.
    	// Generate small icon name ..
      String navItemSrc = _ni.getSrc();
      if ( StringUtil.notEmpty(navItemSrc) )
      {
        // Derives a small icon from the item's source image when the application gives none, e.g.
        // "x_u.gif" becomes "x_li.gif", and "folder_on.gif" becomes "folder_li.gif".
        if (navItemSrc.contains("_u.gif"))
          icon = StringUtil.replace(navItemSrc, "_u.gif", "_li.gif");
        else if (navItemSrc.contains("_on.gif"))
        {
          // ex., folder_on.gif becomes folder_li.gif
          icon = StringUtil.replace(navItemSrc, "_on.gif", "_li.gif");
          // The on-state icon is made relative unless it is already under /images/ci/icons/.
          if (icon.indexOf("/images/ci/icons/")!=0)
          {
            icon = ImageUrlUtil.getRelativeIconPath(icon);
          }
        }
        else
          icon = navItemSrc;
      }
    }
    
    return encodeParameters(icon, _course, _user, _group, _content, _courseMembership);
  }

  /**
   * Returns the item's large icon.
   * 
   * @return The large icon.
   */
  public String getLargeIcon()
  {
    // Throws when there is no context course and the system course could not be loaded.
    return ImageUrlUtil.getTitlebarIcon(_ni, _na, _course.getServiceLevelType());
  }
  
  /**
   * Determines whether the link is allowed based on System/Institution/Course settings.
   * 
   * @return True if allowed.
   */
  public boolean isAvailable()
  {
    return isAvailable(getMask());
  }
  
  /**
   * Determines whether the link is allowed based on System/Institution/Course settings on the given course.
   *
   * @param course The course of interest.
   *
   * @return True if allowed.
   */
  public boolean isAvailable(Course course)
  {
      // Tool settings that fail to load make the item unavailable for that course.
      try {
          return isAvailable(getToolSettings(course), getMask(course));
      } catch (PersistenceException pe) {
          return false;
      }
  }
  
  /**
   * Determines whether the item is on at the system level.
   * @return True if on at the system level.
   */
  public boolean isSystemAvailable()
  {
    // 1 is the system mask position.
    return isAvailable(1);
  }
  
  /**
   * Determines whether the item (NavigationItem) is on ("top-level").
   * @return True if on.
   */
  public boolean isNavItemAvailable()
  {
	  // Nonzero means at least one position of the item's mask is set.
	  return (_ni.getIsEnabledMask().getMaskValue() != 0);
  }
  
  
  public boolean isNavItemAndToolAvailable()
  {
	  return isAvailable(_ni.getIsEnabledMask().getMaskValue());
  }
  
  /**
   * Determines whether the link is allowed based on System/Institution/Course settings and the specified mask.
   * 
   * @param maskType The mask to check for this lookup.
   * @return True if allowed.
   */
  public boolean isAvailable(int maskType)
  {
    return isAvailable(_toolSetting, maskType);
  }

  public boolean isForOrganization() 
  {
	  return _course.isOrganization();
  }
  
  /**
   * Computes availability by ANDing three layers: the item's own mask, the tool setting's mask at
   * maskType, and the application's mask. A null tool setting skips its layer rather than denying.
   */
  private boolean isAvailable(ToolSettings toolSetting, int maskType)
  {
  	boolean val = true;
  	// the item's own mask is checked at the course (1) or organization (2) position
  	int ownMaskPosition = 1;
  	// Only maskType 4 (organization) reads position 2 of the item's own mask; every other mask
  	// type, including system (1) and group (8, 16), reads position 1.
  	if (maskType == 4)
  		ownMaskPosition = 2;
  		
	  val &= _ni.getIsEnabledMask().getValue(ownMaskPosition);
	  
	  if (toolSetting != null)
	    val &= toolSetting.getApplication().getIsEnabledMask().getValue(maskType);
    
	  if (_na != null) 
	  {
	      // An application that is not an org tool is always unavailable in an organization (4),
	      // and one that is not a course tool is always unavailable in a course (2), whatever its
	      // mask says. Group masks 8 and 16 are not covered by this check.
	      if (maskType == 4 && !_na.isOrgTool() || 
	    	  maskType == 2 && !_na.isCourseTool())
	      {
	    	val = false;  
	      }
	      else
	      {
	    	val &= _na.getIsEnabledMask().getValue(maskType);
	      }
 	  }   	
    
    return val;
  }
  
  /**
   * Determines whether a user can view/access this NavigationItem.
   * @return Whether or not the user has access to the NavigationItem.
   */
  public boolean getUserHasAccess()
  {
	  return userHasAccess();
  }
  
  public boolean userHasAccess()
  {
    return userHasAccess(_user, _course);
  }

  public boolean userHasAccess(User user, Course crs)
  {
    // Look up the course membership for this course if we can.
    CourseMembership cm = null;
    Context ctx = ContextManagerFactory.getInstance().getContext();

    // First see if the presently provided course membership will do
    if (ctx != null)
    {
      cm = ctx.getCourseMembership();
    }

    // If the course isn't the system course and there is no cached membership
    // for this course, then try to load the membership from the database.
    if(!CourseManagerExFactory.getInstance().isSystemCourse(crs) && (cm == null || !cm.getCourseId().equals(crs.getId())))
    {
      cm = null;

      try
      {
        // Any failure here, including a null user or a missing membership, leaves cm null, and
        // access is then computed without a membership.
        cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(crs.getId(), user.getId());
      }
      catch(Exception e)
      {
        // Ignored; access is then computed without a membership.
      }
    }
    // An unavailable membership counts as no membership at all.
    if(cm != null && !cm.getIsAvailable())
    {
      cm = null;
    }
    // The flag is true exactly when a usable membership was found, despite its name. Downstream, a
    // true flag makes the entitlement check run without the membership and turns off the observer
    // fallback.
    boolean pretendUserHasNoMembership = cm != null;

    return userHasAccess(user, crs, cm, pretendUserHasNoMembership);
  }

  public boolean userHasAccess(User user, Course crs, CourseMembership cm)
  {
    return userHasAccess(user, crs, cm, false);
  }

  private boolean userHasAccess(User user, Course crs, CourseMembership cm, boolean pretendUserHasNoMembership)
  {
    ToolSettings toolSetting;
    try
    {
      toolSetting = getToolSettings(crs);
    } 
    catch (PersistenceException pe)
    {
      LogServiceFactory.getInstance().logError("Error loading tool settings for access look up.", pe);
      return false;
    }
    int mask = getMask(crs);
    if(!isAvailable(toolSetting, mask))
    {
      return false;
    }

    if(!userRoleAllowedAccessToToolLink(user, toolSetting, crs, cm))
    {
      return false;
    }

    // An empty entitlement UID by definition means there is no entitlement. Bypass the extra check if
    // the tool setting allows access for guests.
    if (!isGuestAllowed(toolSetting) && !_ni.getEntitlementUid().equals(""))
    {
      String entitlementUid = _ni.getEntitlementUid();
      // The entitlement UID may hold @X@ tokens. These are resolved against the control's own
      // context fields, not the user and course passed in.
      entitlementUid = encodeParameters(entitlementUid, _course, _user, _group, _content, _courseMembership);

      boolean allowed;
      if (cm == null || pretendUserHasNoMembership)
      {
        Id ctxUserId = ContextManagerFactory.getInstance().getContext().getUserId();
        // When the user being checked is the context user, the context-based entitlement check is
        // used. Any other user is checked explicitly with no membership.
        if (user == null || user.getId().equals(ctxUserId))
        {
          allowed = SecurityUtil.userHasEntitlement(entitlementUid);
        }
        else
        {
          allowed = SecurityUtil.userHasEntitlement(user, null, new Entitlement(entitlementUid));
        }

        // Carefully special case observers. We need to handle to tools provided within a course.
        if (!allowed && !pretendUserHasNoMembership && user != null && ObserverUtil.isObserver(user) && crs != null && !CourseManagerExFactory.getInstance().isSystemCourse(crs))
        {
          // The current observed user membership is our baseline choice to
          // compute user rights.
          cm = loadObservedMembershipInCourse(user.getId(), crs.getId());

          // Recompute the access of the user, based on the new, observed
          // membership.
          allowed = SecurityUtil.userHasEntitlement(user, cm, new Entitlement(entitlementUid));
        }
      }
      else
      {
        // The given membership is used to compute rights.
        allowed = SecurityUtil.userHasEntitlement(user, cm, new Entitlement(entitlementUid));
      }

      if (!allowed)
      {
        return false;
      }
    }

    // Handle administrator profile tool. Only accessible to administrator.
    if ((_ni.getInternalHandle().equals("vinst_admin_profile") || _ni.getInternalHandle().equals("vinst_manage")) && !user.getUserName().equals("administrator"))
    {
      return false;
    }
    return true;
  }
  
    /**
     * Try to load the currently active membership of the observee that is currently being observed by an observer.
     *
     * @param observerUserId - the id of the observer
     * @param courseId - the id of the course
     * @return the membership of the correct user in the correct course
     */
    private CourseMembership loadObservedMembershipInCourse(Id observerUserId, Id courseId)
    {
        // The observedUser is used to compute user rights.
        List<User> list = ObserverAssociationManagerFactory.getInstance().loadCurrentObserveeAsList(observerUserId);
        // Only the first current observee is considered. With none, or when the load fails, null
        // is returned and the entitlement check runs with no membership.
        if(list.size() > 0)
        {
            User observedUser =  list.get(0);
            try
            {
                // Get the membership for the observed user in the course.
                return CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, observedUser.getId());
            }
            catch(PersistenceException e)
            {
                LogServiceFactory.getInstance().logError("Failed to load membership for observed user " + observedUser.getId().toExternalString(), e);
            }
        }

        return null;
    }

  public int getMask()
  {
    return getMask(_course);
  }
  
  /**
   * Mask values: 1 system, 2 course, 4 organization (community), 8 group in a full course, 16
   * group in a community. The result is 0 for a non-system item with a null course, and also for a
   * group item in any other service level.
   */
  public int getMask(Course crs)
  {
    int mask = 0;
    
	if(_ni.getNavigationType() == NavigationItem.NavigationType.SYSTEM)
	{
	  mask |= 1;
	}
	else if(null != crs)
	{
      if (_ni.getNavigationType() == NavigationItem.NavigationType.GROUP)
      {
        if(crs.getServiceLevelType() == Course.ServiceLevel.COMMUNITY)
        {
          mask |= 16;
        }
        else if (crs.getServiceLevelType() == Course.ServiceLevel.FULL)
        {
          mask |= 8;
        }
      }
      else if(crs.getServiceLevelType() == Course.ServiceLevel.COMMUNITY)
      {
        mask |= 4;
      }
      else
      {
        mask |= 2;
      }
	}
	
	return mask;
  }

  public void setUiStrategy(UiStrategy strategy)
  {
    _uiStrategy = strategy;
    // The ancestor chain depends on the strategy, so the cache is cleared.
    _ancestors = null;
  }
  
  private ToolSettings getToolSettings(Course course) throws PersistenceException
  {
    if(null == _na)
	{
	  return null;
	}

    int mask = getMask(course);
    
    ToolSettingsManager toolSettingsMgr = ToolSettingsManagerFactory.getInstance();
    
    try
    {  
      if ( course == null || CourseManagerExFactory.getInstance().isSystemCourse(course))
      {
        ToolSettings.Type type;
        
        // A mask of 0, or any value not listed, yields no tool settings. Availability then depends
        // only on the item and the application masks.
        if(mask == 1)
        {
          type = ToolSettings.Type.System;
        }
        else if (mask == 2 || mask == 8)
        {
          type = ToolSettings.Type.Course;
        }
        else if (mask == 4 || mask == 16)
        {
          type = ToolSettings.Type.Organization;
        }
        else
        {
          return null;
        }
        
        return toolSettingsMgr.loadToolSettings(type, _na.getApplication());
      }
      else
      {       
        // Real courses use per-course tool settings. Null and system courses use the global
        // settings for the type derived from the mask.
        return toolSettingsMgr.loadCourseToolSettings(course.getId(), _na.getApplication(), CourseToolSettings.CourseToolType.Application);
      }
    }
    catch (ToolSettingsException e)
    {
      // no tool settings available
    }
    
    return null;
  }
  
  private boolean userRoleAllowedAccessToToolLink(User user, ToolSettings toolSetting, Course crs, CourseMembership cm)
  {      
    if(null != user && null != toolSetting)
    {
      if (!isGuestAllowed(toolSetting))
      {
        // Without guest access, system guests are always denied. Observers are denied unless the
        // setting allows observers.
        if(isSystemGuest(user) || ObserverUtil.isObserver(user) && !isObserverAllowed(toolSetting))
        {
          return false;
        }
      }
      // Course visibility rules apply only to a real course. Without a user or tool setting,
      // access is granted here.
      if (crs != null && !CourseManagerExFactory.getInstance().isSystemCourse(crs))
      {
        boolean isGroupNavigationType = _ni.getNavigationType() == NavigationItem.NavigationType.GROUP;
        return NavigationApplicationUtil.isCourseAppVisibleToUser(crs, user, cm, toolSetting.getApplication().getApplication(), isGroupNavigationType);
      }
    }
    
    return true;
    
  }
  
  private boolean isSystemGuest(User user)
  {
    User.SystemRole userRole = user.getSystemRole();
    return userRole.equals(User.SystemRole.GUEST);
  }
  
  /**
   * Returns true if the tool setting allow a guest to access this tool link
   * @return boolean
   */
  private boolean isGuestAllowed(ToolSettings ts)
  {
    if( ts == null ) return false;
        
    // get the value of the "Guest Access" setting (stored in Guest Allowed setting field of ToolSettings object)
    boolean allowGuest = ts.getGuestAllowedSetting().isAvailable();
    // Items in the "admin_main" family never count as guest-allowed, even when the setting allows
    // guests.
    return allowGuest && !StringUtil.isEqual(_ni.getFamily(), "admin_main");
  }
  
  private boolean isObserverAllowed(ToolSettings ts)
  {
      return ts != null && ts.getObserverAllowedSetting().isAvailable();
  }

  /**
   * Navigates to and returns the parent of the current NavigationItem.
   * @return The parent.
   */
  public NavigationItemControl loadParent()
  {
    try
    {
      List<NavigationItemControl> ancestors = loadAncestors();
      
      // The list ends with this item, so index size-2 is the parent. A single entry means this
      // item is a root.
      if (ancestors.size() < 2)
        return null; // has no parent
      else
        return ancestors.get(ancestors.size() - 2);
    } 
    catch (PersistenceException pe)
    {
      throw new RuntimeBbServiceException(pe);
    }    
  }
  
  /**
   * Retrieve the current navigation bridges in effect and store 'target' node handle as the key.
   * @return navigation bridge keys and objects
   */
  private Map<String, NavigationItem> getBridgeMap()
  {
    // retrieve navigation bridge list
    Context ctx = ContextManagerFactory.getInstance().getContext();
    List<NavigationItem> items = ctx.getNavigationBridgeList();
    Map<String, NavigationItem> bridgeMap = new HashMap<String, NavigationItem>((items != null) ? items.size() : 0);
    if (items != null)
    {
      // store bridges per 'target' lookup
      for(NavigationItem item : items)
      {
        // Bridges are keyed by target handle. A later bridge with the same target replaces an
        // earlier one.
        bridgeMap.put(item.getTargetHandle(), item);
      }
    }
    return bridgeMap;
  }
  
  /**
   * Retrieves the parent/family for node either from bridge definition or node itself.
   * @param item node to get bridge family for
   * @param bridgeMap map of bridge data
   * @return parent handle
   */
  private String getFamily(NavigationItem item, Map<String, NavigationItem> bridgeMap)
  {
    NavigationItem bridge = bridgeMap.get(item.getInternalHandle());
    // A bridge re-parents its target node: the bridge's family is used instead of the node's own.
    return (bridge == null) ? item.getFamily() : bridge.getFamily();
  }

  /**
   * Finds the parents of the current NavigationItem.
   * @return The list of parents.
   */
  public List<NavigationItemControl> loadAncestors() throws PersistenceException
  {
    // return pre-fetched list if available
    if (_ancestors != null)
      return _ancestors;
    
    // get handle-to-bridge list
    Map<String, NavigationItem> bridgeMap = getBridgeMap();
    
    NavigationItemDbLoader niDbLdr = NavigationItemDbLoader.Default.getInstance();
    List<NavigationItemControl> lst = new ArrayList<NavigationItemControl>();
    
    NavigationItemControl nic = this;
    lst.add(0, nic);

    String family = getFamily(_ni, bridgeMap);
    boolean shouldPerformReplace = false;

    // A UI strategy can replace part of the ancestor chain. At most one replacement happens, and
    // the flag is cleared once it is used.
    if ((_uiStrategy != null) && (StringUtil.notEmpty(_uiStrategy.getBaseNavigationItem()) || StringUtil.notEmpty(_uiStrategy.getParentNavigationItem())))
    {
      shouldPerformReplace = true;
    }

    // When the item has no parent ("0" or empty) and the strategy has no base item, the strategy's
    // parent becomes the root's parent.
    if ((StringUtil.isEmpty(family) || family.equals("0")) && shouldPerformReplace && StringUtil.isEmpty(_uiStrategy.getBaseNavigationItem()))
    {
      family = _uiStrategy.getParentNavigationItem();
      shouldPerformReplace = false;
    }

    // The walk climbs family handles until it reaches an empty handle or "0". Entries are
    // prepended, so the list runs from root to this item. A cycle in families would loop forever.
    while (StringUtil.notEmpty(family) && !family.equals("0"))
    {
      // When the walk reaches the strategy's base item, its real family is swapped for the
      // strategy's parent.
      if(shouldPerformReplace && nic.getHandle().equals(_uiStrategy.getBaseNavigationItem()))
      {
        family = _uiStrategy.getParentNavigationItem();
        shouldPerformReplace = false;
      }
      
      // A family handle with no stored item throws PersistenceException to the caller.
      NavigationItem ni = niDbLdr.loadByInternalHandle(family);
      nic = createInstance(ni, _tab);
      
      lst.add(0, nic);
      family = getFamily(ni, bridgeMap);
      
      if((StringUtil.isEmpty(family) || family.equals("0")) && shouldPerformReplace && StringUtil.isEmpty(_uiStrategy.getBaseNavigationItem()))
      {
        family = _uiStrategy.getParentNavigationItem();
        shouldPerformReplace = false;
      }      
    }
    
    // set proper navigation bridge parameters for this node's ancestors (i.e., nearest matching lineage)
    boolean multipleNavBridges = false;
    StringBuilder parameters = new StringBuilder();
    // Bridge parameters accumulate from root downward. Each node gets the parameters of every
    // bridge at or above it, joined by '&'.
    for(NavigationItemControl niControl : lst)
    {
      NavigationItem bridge = bridgeMap.get(niControl.getHandle());
      if (bridge != null)
      {
        if (parameters.length() > 0)
        {
          parameters.append('&');
        }
        NavigationResolver.appendNavBridgeParameters(parameters, bridge, multipleNavBridges);
        multipleNavBridges = true;
      }

      // set the parameters, so that they will appear in parent links
      niControl._bridgeParameters = parameters.toString();
    }
    
    // The cache is cleared by setUiStrategy, because the chain depends on the strategy.
    _ancestors = lst;
    
    return lst;
  }
  
  public List<NavigationItemControl> loadChildren() throws PersistenceException
  {
    if(_children != null)
    {
      return _children;
    }
    
    NavigationItemDbLoader niDbLdr = NavigationItemDbLoader.Default.getInstance();
    List<NavigationItemControl> lst = new ArrayList<NavigationItemControl>();
    for(NavigationItem navigationItem : niDbLdr.loadByFamily(_ni.getInternalHandle()))
    {
      NavigationItemControl child = createInstance(navigationItem, _tab);
      /*
       * If this is a child of a Navigation Item viewed via a bridge, the child 
       * should have the same bridge parameters as the Navigation Item.
       */
      if(_bridgeParameters != null)
      {
        child._bridgeParameters = _bridgeParameters;
      }
      
      lst.add(child); 
    }
    
    _children = lst;
    
    return lst;
  }
  /**
   * Finds the children of the current NavigationItem, which family(internal handle) 
   * and has the passed in component type.
   * @return The list of children.
   */
  public List<NavigationItemControl> loadChildrenByfamilyAndComponentType(NavigationItem.ComponentType ct) throws PersistenceException
  {
    NavigationItemDbLoader niDbLdr = NavigationItemDbLoader.Default.getInstance();
    List<NavigationItemControl> lst = new ArrayList<NavigationItemControl>();
    for(NavigationItem navigationItem : niDbLdr.loadByFamilyAndComponentType(_ni.getInternalHandle(), ct))
    {
      NavigationItemControl child = createInstance(navigationItem, _tab);
      /*
       * If this is a child of a Navigation Item viewed via a bridge, the child 
       * should have the same bridge parameters as the Navigation Item.
       */
      if(_bridgeParameters != null)
      {
        child._bridgeParameters = _bridgeParameters;
      }
      
      lst.add(child); 
    }
    
    return lst;
  }

  public static NavigationItemControl createInstance(String handle) throws PersistenceException
  {
    NavigationItem ni = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(handle);
    
    return createInstance(ni, null);
  }
  
  public static NavigationItemControl createInstance(String handle, String tabId) throws PersistenceException
  {
    NavigationItem ni = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(handle);

    Tab tab = null;
    if(RequestUtil.isNotNull(tabId))
    {
      Id id = Id.generateId(Tab.DATA_TYPE, tabId);
      tab = TabManagerFactory.getInstance().loadById(id);
    }
    
    return createInstance(ni, tab);
  }
  
  public static NavigationItemControl createInstance(Tab tab) throws PersistenceException
  {
    String handle = tab.getNavigationItemHandle();
    
    NavigationItem ni = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(handle);

    return createInstance(ni, tab);
  }
  
  public static NavigationItemControl createInstance(NavigationItem ni) throws PersistenceException
  {
    return createInstance(ni, null);
  }
  
  public static NavigationItemControl createInstance(NavigationItem ni, Tab t) throws PersistenceException
  {
    NavigationApplication na = null;
    
    // An empty application name means no navigation application, so application masks and
    // localization are skipped.
    if(!ni.getApplication().equals(""))
    {
      na = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(ni.getApplication());
    }
    
    // Handles starting with "lf_" look up their tab when none is given; a missing tab leaves it
    // null.
    if(t == null && ni.getInternalHandle().startsWith("lf_"))
    {
      try
      {
        t = TabManagerFactory.getInstance().loadByNavigationItem(ni.getInternalHandle());
      }
      catch(KeyNotFoundException knfe)
      {
        t = null;
      }
    }

    return new NavigationItemControl(ni, na, t);
  }

  public static List<NavigationItemControl> createList(List<NavigationItem> itemList) throws PersistenceException
  {
    List<NavigationItemControl> controlList = new ArrayList<NavigationItemControl>();
    for(NavigationItem ni : itemList)
    {
      controlList.add(createInstance(ni));
    }

    return controlList;
  }

  public static List<NavigationItemControl> createAccessibleList(List<NavigationItem> itemList) throws PersistenceException
  {
    List<NavigationItemControl> controlList = new ArrayList<NavigationItemControl>();
    for(NavigationItem ni : itemList)
    {
      NavigationItemControl nic = createInstance(ni);
      // Items the current user cannot access are dropped; an access check that fails to load
      // counts as no access.
      if(nic.userHasAccess())
      {
        controlList.add(nic);
      }
    }

    return controlList;
  }

  @SuppressWarnings("deprecation")
  private String encodeParameters(String str, Course crs, User usr, Group grp, Content content, CourseMembership courseMembership)
  {
    // Strings without the @X@ token marker are returned unresolved, including null and empty ones.
    if ( StringUtil.isEmpty(str) || !str.contains("@X@") )
    {
      return str;
    }
    
    Resolver resolver = Resolver.getBaseResolver();
    
    if(_na != null)
    {
      resolver.registerResolverComponent(new ApplicationResolver(_na));
    }
    
    if(crs != null)
    {
      resolver.registerResolverComponent(new CourseResolver(crs, courseMembership));
      if (content != null)
      {
        resolver.registerResolverComponent(new ContentResolver(crs, content));
      }
    }
    
    if(usr != null)
    {
      resolver.registerResolverComponent(new UserResolver(usr));
    }
    
    if(grp != null)
    {
      resolver.registerResolverComponent(new GroupResolver(grp));
    }
    
    if(_tab != null)
    {
      resolver.registerResolverComponent(new TabResolver(_tab));
    }
    
    resolver.registerResolverComponent(new SystemRoleResolver());
    resolver.registerResolverComponent(new SystemRegistryResolver());
    // The course-role resolver always gets a course, falling back to the system course.
    resolver.registerResolverComponent(new CourseRoleResolver(getSafeCourse(crs)));
    resolver.registerResolverComponent(new TargetUserResolver());
    resolver.registerResolverComponent(new ReportLabelResolver(crs));
    
    //Adds any additional resolvers located in the context.
    List<ResolverComponent> additionalResolvers = Resolver.retrieveResolversFromContext();
    
    if(additionalResolvers != null)
    {
      for(ResolverComponent rc : additionalResolvers)
      {
        resolver.registerResolverComponent(rc);
      }
    }
    
    return resolver.resolve(str);
  }
  
  private static Course getSafeCourse(Course course)
  {
    if (course != null)
      return course;
    
    try
    {
      // Any load failure leaves the result null.
      course = CourseDbLoader.Default.getInstance().loadSystemCourse();
    }
    catch(Exception e)
    {
      //Do nothing.
    }
    
    return course;
  }
}
