package blackboard.portal.servlet;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabTabGroup;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.navigation.tab.TabGroupManager;
import blackboard.platform.navigation.tab.TabGroupManagerFactory;
import blackboard.portal.data.Layout;
import blackboard.portal.data.LayoutFamily;
import blackboard.portal.data.ModuleLayout;
import blackboard.portal.data.PortalViewer;
import blackboard.portal.persist.LayoutDbLoader;
import blackboard.portal.persist.LayoutDbPersister;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.util.List;

/**
 * This class is used by the TabAction webapp to maintain the layout id, tab id, and other authenticated user information. Once created, it is set as an attribute in the request so that pages included
 * as part of this webapp can access it.
 *
 */
public class TabPortalRequestContext extends PortalRequestContext
{
  /**
   * Tab the request is for; getRootRelativeUrl dereferences it, so it must not be null.
   */
  protected Tab _tab;
  protected List<? extends BbObject> _userPortalRoles;
  protected ModuleLayout _loginModuleLayout;
  /**
   * May be null, in which case generated URLs carry no tab_tab_group_id parameter.
   */
  protected Id _tabTabGroupId;

  /**
   * Query parameter names used by the portal URLs; name() is used as the literal key, so renaming
   * a constant changes the URLs.
   */
  public enum PortalUrlQueryKey
  {   tab_group,
      tab_tab_group_id,
      tabId,
      cmp_tab_id,
      course_id,
      group_id,
      forwardUrl;
  }

    public TabPortalRequestContext(Layout layout, LayoutFamily lf, PortalViewer portalViewer, boolean customizableInd, Tab tab, Id tabTabGroupId, List<? extends BbObject> userPortalRoles, ModuleLayout loginModuleLayout)
    {
      super(layout, lf, portalViewer, customizableInd);
      _tab = tab;
      _userPortalRoles = userPortalRoles;
      _loginModuleLayout = loginModuleLayout;
      _tabTabGroupId = tabTabGroupId;
    }

    /**
     * A default layout is shared, so before any edit a per-user copy for this tab is created,
     * reloaded and cached on this context.
     */
    public Layout getCustomizableLayout() throws PersistenceException, ValidationException
    {
      if (!getUserHasPermissionToCustomize() ) {
          // Thrown unchecked so callers that do not check permission first fail immediately.
          throw new RuntimeException("You do not have the ability to customize the contents of this tab.  You are either logged in as guest or the system has this tab set as not customizable.");
      }
      Id tabId = _tab.getId();
      Layout layout = getLayout();
      if (layout.isDefaultLayout())
      {
        LayoutDbPersister.Default.getInstance().createUserTabLayout(getPortalViewer().getUserId(), tabId);
        layout = LayoutDbLoader.Default.getInstance().heavyLoadByUserIdAndTabId(getPortalViewer().getUserId(), tabId);
        setLayout(layout);
      }
      return layout;
    }

  /**
   * Returns a transformed root-relative URL using the tab ID of the tab the user is on so it can be returned to the proper tab.
   *
   * NOTE:  The returned String must be URL-encoded if it is to be used as part of a URL.
   *
   * @param  relUrl The URL to be root-relative-ized
   * @return The transformed URL
   */
  public String getRootRelativeUrl(String relUrl) {
    if (_tabTabGroupId!=null) {
        return getRootRelativeUrl(_tabTabGroupId.toExternalString(), _tab.getId().toExternalString(), relUrl);
    } else {
        return getRootRelativeUrl( "", _tab.getId().toExternalString(), relUrl);
    }
  }

    /**
     * Returns a fully transformed root-relative URL.
     *
     * ex: getRootRelativeUrl("tt-1", "t-20", "/webapps/cmp/admin/course/cmp_showmessage?" + urlEncodedMsg);
     *
     * NOTE:  The returned String must be URL-encoded if it is to be used as part of a URL.
     *
     * @param  tabTabGroupIdStr The tab tab group id, may be empty
     * @param  tabIdStr The tab id, may be empty
     * @param  fwdUrl The URL to be root-relative-ized
     * @return The transformed URL
     */
    public static String getRootRelativeUrl(String tabTabGroupIdStr, String tabIdStr, String fwdUrl)
    {
      // Parameters are added in a fixed order: group, tab, then forward URL. Only the forward URL
      // is passed with the encode flag set to true.
      String url = "/webapps/portal/execute/tabs/tabAction";

      if (StringUtil.notEmpty(tabTabGroupIdStr)) {
        url = UrlUtil.addParameterToUrl(url, PortalUrlQueryKey.tab_tab_group_id.name(), tabTabGroupIdStr, false);
      }
      if (StringUtil.notEmpty(tabIdStr)) {
        url = UrlUtil.addParameterToUrl(url, PortalUrlQueryKey.tabId.name(), tabIdStr, false);
      }

      if (StringUtil.notEmpty(fwdUrl)) {
        url = UrlUtil.addParameterToUrl(url, PortalUrlQueryKey.forwardUrl.name(), fwdUrl, true);
      }
      return url;
    }

    /**
     * Provides the default tab URL, based on the current tab group of the user's primary portal role.
     *
     * @return url
     */
    public static String getDefaultTabUrl()
    {
        // Returned when no user is in context or no current tab group is found.
        String defaultTab = "/webapps/portal/portal_jsp/layout/index.jsp";

        User user = ContextManagerFactory.getInstance().getContext().getUser();

        if (user!=null)
        {
          try
          {
            // get just role
            PortalRole role = PortalRoleDbLoader.Default.getInstance().loadPrimaryRoleByUserId(user.getId());
            // The user is already known to be non-null here, so only isGuest() decides the flag.
            boolean isGuestUser = user == null || user.isGuest();

            TabGroupManager tGrpMgr = TabGroupManagerFactory.getInstance();
            // Passing empty tab and forward values gives a URL with only tab_tab_group_id, e.g.
            // "tabAction?tab_tab_group_id=<id>".
            TabTabGroup ttg = tGrpMgr.getCurrentTabTabGroup("noActiveTabGroup", role.getId(), isGuestUser);
            defaultTab = null == ttg?defaultTab:getRootRelativeUrl(ttg.getId().toExternalString(),"","");
          }
          catch (PersistenceException pe)
          {
            // Wrapped unchecked so the method signature stays free of checked exceptions.
            throw new PersistenceRuntimeException(pe);
          }
        }
        return defaultTab;
    }


    /**
     * Returns the Tab instance associated with this Request
     */
    public Tab getTab()
    {
        return _tab;
    }

    /**
     * @return  return the id for current tab_tab_group id.
     */
    public Id getTabTabGroupId() {
      return _tabTabGroupId;
    }

    /**
     *  Returns a listing of PortalRole instances for for the user associated with this request context.
     */
    public List<? extends BbObject> getPortalRolesForUser()
    {
        return _userPortalRoles;
    }

    public ModuleLayout getLoginModuleLayout()
    {
        return _loginModuleLayout;
    }
}
