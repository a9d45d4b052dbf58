/*
 * Resolves which portal tab and tab-tab-group the current request points at, along with the portal
 * branding for the request's host and user. The constructor does all the work: it stores the
 * branding, finds a tab-tab-group id from the request, and, if one is found and is not
 * "noActiveTabGroup", asks the tab group manager for the current group for the branding's role and
 * the user's guest status. When that group exists, its id replaces the requested one and its tab
 * is loaded; otherwise `_tab` stays null. The getters only return what the constructor stored.
 */
package blackboard.util;

import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabTabGroup;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.branding.BrandController;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.navigation.tab.TabGroupManager;
import blackboard.platform.navigation.tab.TabGroupManagerFactory;
import blackboard.platform.navigation.tab.TabManagerFactory;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.servlet.TabPortalRequestContext;

import javax.servlet.http.HttpServletRequest;

/**
 * The utility class to get the selected portal tab.
 */
public class TabUtil
{
  public static boolean isSSLForced(Tab t)
  {
    // True only for a non-null tab whose navigation item handle equals the admin tab type's
    // handle.
    return t != null && t.getNavigationItemHandle().equals(Tab.TabType.admin.getHandle());
  }

  public TabUtil(final HttpServletRequest req) throws Exception
  {
    User user = ContextManagerFactory.getInstance().getContext().getUser();
    // Must be assigned before `getRequestedTabTabGroup` runs, because that method reads the PDE
    // role id from `_pb`.
    _pb = BrandController.getInstance().getPortalBranding(req.getServerName(), user);

    _tabTabGroupId = getStrTabTabGroupId(req);

    if (StringUtil.notEmpty(_tabTabGroupId)
        && !_tabTabGroupId.equalsIgnoreCase("noActiveTabGroup")) {
      TabTabGroup ttg = getRequestedTabTabGroup(_tabTabGroupId);
      if (ttg != null) {
        // The stored id becomes the id of the group the manager returned, not the raw value taken
        // from the request.
        _tabTabGroupId = ttg.getId().toExternalString();
        _tab = TabManagerFactory.getInstance().loadById(ttg.getTabId());
      }
    }
  }

  /**
   * Sources are tried in order: the XSS-filtered `tab_tab_group_id` parameter, then the
   * `tab_tab_group_id` request attribute, then a `tab_group` reference name (attribute first, then
   * filtered parameter) that is translated to a group id. Returns null or empty when none of them
   * yields a value.
   */
  private String getStrTabTabGroupId(final HttpServletRequest request) throws Exception {
    String strTabTabGroupId = XSSUtil.filter(
        request.getParameter(TabPortalRequestContext.PortalUrlQueryKey.tab_tab_group_id.name()));

    // try to get tab_tab_group_id from BbServlet attribute
    if (StringUtil.isEmpty(strTabTabGroupId)) {
      strTabTabGroupId = (String) request.getAttribute(
          TabPortalRequestContext.PortalUrlQueryKey.tab_tab_group_id.name());
    }

    // Translate the tab group label to tab tab group id.
    if (StringUtil.isEmpty(strTabTabGroupId)) {
      String tabGroupName = (String) request.getAttribute(
          TabPortalRequestContext.PortalUrlQueryKey.tab_group.name());
      if (StringUtil.isEmpty(tabGroupName)) {
        tabGroupName = XSSUtil.filter(
            request.getParameter(TabPortalRequestContext.PortalUrlQueryKey.tab_group.name()));
      }

      if (StringUtil.notEmpty(tabGroupName)) {
        TabTabGroup tabTabGroup =
            TabGroupManagerFactory.getInstance().loadByTabGrpReferenceName(tabGroupName);
        if (null != tabTabGroup) {
          strTabTabGroupId = tabTabGroup.getId().toExternalString();
        }
      }
    }

    return strTabTabGroupId;
  }

  private TabTabGroup getRequestedTabTabGroup(String tabTabGroupId)
      throws PersistenceException
  {
    TabGroupManager tGrpMgr = TabGroupManagerFactory.getInstance();
    Id pdeRoleId = _pb.getPDERoleId();

    User user = ContextManagerFactory.getInstance().getContext().getUser();
    // A request with no user in context is treated as a guest.
    boolean isGuestUser = (user == null || user.isGuest());

    return tGrpMgr.getCurrentTabTabGroup(tabTabGroupId, pdeRoleId, isGuestUser);
  }

  public Tab getTab()
  {
    return this._tab;
  }

  public String getTabTabGroupId()
  {
    return this._tabTabGroupId;
  }

  public PortalBranding getPortalBranding()
  {
    return this._pb;
  }

  private String _tabTabGroupId;
  private PortalBranding _pb;
  private Tab _tab = null;
}
