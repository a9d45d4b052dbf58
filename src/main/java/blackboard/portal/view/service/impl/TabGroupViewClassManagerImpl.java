/*
 * Builds the portal's tab group navigation for the current context user. loadTabGroupViewClass
 * turns a TabTabGroup id into the id of its owning TabGroup and calls loadAvailableTabGroupBeans.
 * That method gets groups from loadAvailableTabGroups and wraps each usable group in a
 * TabGroupBean with a URL. It then marks at most one bean active and stores the chosen id in
 * temporary user data, which later calls read back as a fallback. Two further helpers look up a
 * TabTabGroup id from a tab handle or type, and post a tracking event for the active group.
 */
package blackboard.portal.view.service.impl;

import blackboard.base.InitializationException;
import blackboard.data.course.Course;
import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.data.navigation.TabGroupControl;
import blackboard.data.navigation.TabTabGroup;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.navigation.impl.TabTabGroupDAO;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.BbServiceException;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.navigation.tab.TabGroupManagerFactory;
import blackboard.platform.navigation.tab.TabManager;
import blackboard.platform.navigation.tab.TabManagerFactory;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;
import blackboard.platform.tracking.TrackingEventManager;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.servlet.TabPortalRequestContext;
import blackboard.portal.view.TabGroupBean;
import blackboard.portal.view.TabGroupViewClass;
import blackboard.portal.view.service.TabGroupViewClassManager;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class TabGroupViewClassManagerImpl implements TabGroupViewClassManager {
    /**
     * Temporary-scope user data key for the active tab group's external id. It is read when
     * neither the request nor the course context picks a group, and it is rewritten on each
     * loadAvailableTabGroupBeans call that gets a non-null group list.
     */
    private static final String ACTIVE_TABGROUP_ID = "active_tabgroup_id";

    /**
     * Gets a TabGroupViewClass based on the TabTabGroup id
     *
     * @param strTabTabGroupId the external id of the TabTabGroup, or "noActiveTabGroup"
     * @param pb               PortalBranding of the current session
     * @param roleId           Id of the role for which to load the TabGroups
     * @return created TabGroupViewClass
     * @throws Exception if one occurs
     */
    @Override
    public TabGroupViewClass loadTabGroupViewClass(String strTabTabGroupId, PortalBranding pb, Id roleId)
            throws Exception {
        TabGroupViewClass tabgroupViewObject = new TabGroupViewClass();
        tabgroupViewObject.setPb(pb);
        tabgroupViewObject.setUser(ContextManagerFactory.getInstance().getContext().getUser());

        // Get TabGroupId from tabTabGroupId
        String activeTabGroupId = null;
        // Beans are matched by TabGroup id, so a real TabTabGroup id is swapped for the external
        // id of the TabGroup it belongs to.
        if (null != strTabTabGroupId && !strTabTabGroupId.equalsIgnoreCase("noActiveTabGroup")) {
            Id tabTabGroupId = Id.generateId(TabTabGroup.DATA_TYPE, strTabTabGroupId);
            activeTabGroupId = TabGroupManagerFactory.getInstance()
                    .loadByTabTabGroupId(tabTabGroupId).getId().getExternalString();
        }

        // The sentinel passes through unchanged. It matches no group id, and because it is
        // non-null it also skips the course-context check in isTagGroupActive. The result is that
        // no bean is marked active and the session fallback is bypassed.
        if (strTabTabGroupId != null && strTabTabGroupId.equalsIgnoreCase("noActiveTabGroup")) {
            activeTabGroupId = "noActiveTabGroup";
        }

        List<TabGroupBean> availableTabGroupBeans = this.loadAvailableTabGroupBeans(pb, activeTabGroupId, roleId);
        tabgroupViewObject.setAvailableGroupBeans(availableTabGroupBeans);

        // Set the active TabGroup
        for (TabGroupBean tabGrpBean : availableTabGroupBeans) {
            if (tabGrpBean.isActive()) {
                tabgroupViewObject.setActiveTabGroup(tabGrpBean.getTabGroup());
                break;
            }
        }

        BundleManager bundleMgr = BundleManagerFactory.getInstance();
        BbResourceBundle bundle = bundleMgr.getBundle("portal_view");
        // Only the statuses "eval" and "developer" (any case) give a message. Any other status,
        // null or empty, leaves the message as "".
        String licenseStatus = LicenseManagerFactory.getInstance().getLicenseParameter(
                LicenseComponent.BASIC_PLATFORM, "status");
        String strLicenseMessage = "";
        if (licenseStatus != null && !licenseStatus.equals("")) {
            if (licenseStatus.equalsIgnoreCase("eval")) {
                strLicenseMessage = bundle.getString("topframe.license.eval");
            }
            if (licenseStatus.equalsIgnoreCase("developer")) {
                strLicenseMessage = bundle.getString("topframe.license.dev");
            }
        }
        tabgroupViewObject.setLicenseMessage(strLicenseMessage);
        return tabgroupViewObject;
    }

    /**
     * Get the tabGroupBeans -list of TabGroups along with their urls
     */
    @Override
    public List<TabGroupBean> loadAvailableTabGroupBeans(PortalBranding pb, String strActiveTabGroupId, Id roleId)
            throws PersistenceRuntimeException, PersistenceException {

        // When this is null (for example, a guest whose role load failed), the whole block below
        // is skipped. An empty list is returned and user data is not written.
        List<TabGroup> tabGroups = this.loadAvailableTabGroups(pb, roleId);
        List<TabGroupBean> tabGroupBeans = new ArrayList<TabGroupBean>();
        TabGroupBean tabGrpBean;
        Context bbCtx = ContextManagerFactory.getInstance().getContext();
        TabManager tabMgr = TabManagerFactory.getInstance();
        String activeTabGrpId = null;

        if (tabGroups != null) {
            for (TabGroup tg : tabGroups) {
                List<Tab> tabsList = tabMgr.loadAllAvailableByTabGroupId(tg.getId());
                List<Tab> availableTabsList = tabMgr.getAvailableTabs(tabsList);
                List<TabTabGroup> tabTabGroupList = TabTabGroupDAO.get().loadByTabGroupId(tg.getId());

                // Skip Tab groups which does not contain any Tabs
                if (availableTabsList.isEmpty() || tabTabGroupList == null || tabTabGroupList.isEmpty()) {
                    continue;
                }

                tabGrpBean = new TabGroupBean();
                tabGrpBean.setTabGroup(tg);

                // The null check on activeTabGrpId means only the first matching group becomes
                // active, even if later groups also match.
                if (activeTabGrpId == null && isTagGroupActive(tg, strActiveTabGroupId, bbCtx)) {
                    tabGrpBean.setActive(true);
                    activeTabGrpId = tg.getId().toExternalString();
                }

                String relUrl = getTabGroupUrl(tg, tabTabGroupList);
                tabGrpBean.setUrl(relUrl);

                tabGroupBeans.add(tabGrpBean);
            }

            // If nothing in the loop matched, the requested id is kept only when it is the
            // sentinel. Any other unmatched id leaves activeTabGrpId null, which sends control to
            // the session/default fallback. Example: a request of "noActiveTabGroup" marks no bean
            // and stores "noActiveTabGroup".
            if (StringUtil.notEmpty(strActiveTabGroupId) && activeTabGrpId == null) {
                activeTabGrpId = strActiveTabGroupId.equalsIgnoreCase("noActiveTabGroup") ? strActiveTabGroupId : null;
            }

            UserDataService userDataService = UserDataServiceFactory.getInstance();

            // Fallback order is the id stored in the session first, then the first bean. The
            // session id is kept as the active id even when no bean carries it, so it is saved
            // back unchanged.
            if (activeTabGrpId == null) {
                String activeTabGrpIdFromSession = userDataService.getString(ACTIVE_TABGROUP_ID,
                        UserDataService.Scope.TEMPORARY, null);

                if (activeTabGrpIdFromSession != null) {
                    setActiveTabGroupFromSession(activeTabGrpIdFromSession, tabGroupBeans);
                    activeTabGrpId = activeTabGrpIdFromSession;
                } else {
                    // set the first tag group
                    activeTabGrpId = setDefaultActiveTagGroup(tabGroupBeans);
                }
            }

            // save active tab ID into Session
            userDataService.setStringIgnoreError(ACTIVE_TABGROUP_ID, activeTabGrpId, UserDataService.Scope.TEMPORARY);
        }

        return tabGroupBeans;
    }

    /**
     * select first tag as active tag group, save its id
     */
    private String setDefaultActiveTagGroup(List<TabGroupBean> tabGroupBeans) {
        // With an empty list nothing is marked and null is returned.
        String activeTabGrpId = null;
        if (!tabGroupBeans.isEmpty()) {
            tabGroupBeans.get(0).setActive(true);
            activeTabGrpId = tabGroupBeans.get(0).getTabGroup().getId().toExternalString();
        }
        return activeTabGrpId;
    }

    /**
     * set stored active tag group as active
     */
    private void setActiveTabGroupFromSession(String activeTabGrpIdFromSession, List<TabGroupBean> tabGroupBeans) {
        // Compares against each group's external id. The break ensures at most one bean is marked.
        if (activeTabGrpIdFromSession != null) {
            for (TabGroupBean eachTabGrp : tabGroupBeans) {
                if (eachTabGrp.getTabGroup().getId().toExternalString().equals(activeTabGrpIdFromSession)) {
                    eachTabGrp.setActive(true);
                    break;
                }
            }
        }
    }

    /**
     * An explicit id decides alone. With a null id, a course context picks the group whose ext ref
     * equals the community tab type for COMMUNITY service level, or the courses tab type for any
     * other level. With no id and no course context, the result is false.
     */
    private boolean isTagGroupActive(TabGroup tg, String strActiveTabGroupId, Context bbCtx) {
        boolean active = false;
        if (strActiveTabGroupId != null) {
            if (tg.getId().toExternalString().equals(strActiveTabGroupId)) {
                active = true;
            }
        } else if (bbCtx.hasCourseContext()) {

            Course.ServiceLevel level = bbCtx.getCourse().getServiceLevelType();
            if ((level == Course.ServiceLevel.COMMUNITY && tg.getExtRef().equals(Tab.TabType.community.getExtRef())) || // community course context
                    (level != Course.ServiceLevel.COMMUNITY && tg.getExtRef().equals(Tab.TabType.courses.getExtRef()))) { // real course context
                active = true;
            }
        }
        return active;
    }

    private String getTabGroupUrl(TabGroup tg, List<TabTabGroup> tabTabGroupList) {
        // Each group may have a remembered tab, kept in user data under "PREFIXTABGROUP_" plus the
        // group's external id. The default "" means none is stored.
        String defaultTabId =
                UserDataServiceFactory.getInstance().getString("PREFIXTABGROUP_" + tg.getId().toExternalString(),
                        UserDataService.Scope.TEMPORARY, "");

        // Starts from the first TabTabGroup, so the caller must pass a non-empty list. The loop
        // has no break, so if several entries match the stored tab the last one wins.
        TabTabGroup tabTabGroup = tabTabGroupList.get(0);

        // when there is a default tab stored for this tab group, select it...
        if (StringUtil.notEmpty(defaultTabId)) {
            for (TabTabGroup group : tabTabGroupList) {
                if (group.getTabId().toExternalString().equals(defaultTabId)) {
                    tabTabGroup = group;
                }
            }
        }

        // The URL depends only on the chosen TabTabGroup's external id; the other two arguments
        // are passed as empty strings.
        return TabPortalRequestContext.getRootRelativeUrl(tabTabGroup.getId().toExternalString(), "", "");
    }

    @Override
    public List<TabGroup> loadAvailableTabGroups(PortalBranding pb, Id roleId) {
        // A given roleId is used directly. Without one, a guest gets the PDE role from the
        // branding and any other user gets their own groups. For the guest, the loadById result is
        // unused. If it or the group load throws, only an error is logged and null is returned.
        List<TabGroup> tabGroups = null;
        if (roleId == null) {
            if (ContextManagerFactory.getInstance().getContext().getUser().isGuest()) {
                Id pdeRoleId = pb.getPDERoleId();
                try {
                    PortalRoleDbLoader.Default.getInstance().loadById(pdeRoleId);
                    tabGroups = TabGroupControl.getTabGroupsByRoleId(pdeRoleId);
                } catch (Exception ex) {
                    LogServiceFactory.getInstance().logError("Error loading role");
                }
            } else {
                tabGroups = TabGroupControl.getTabGroupsByUser();
            }
        } else {
            tabGroups = TabGroupControl.getTabGroupsByRoleId(roleId);
        }
        return tabGroups;
    }

    /**
     * Set the appropriate TabGroup information for tracking
     */
    @Override
    public void setTrackingInfo(List<TabGroupBean> tabGroupBeans, String strActiveTabGroupId)
            throws InitializationException, BbServiceException {
        ContextManager cm = ContextManagerFactory.getInstance();
        Context bbCtx = cm.getContext();

        // A null id posts nothing. Otherwise one TAB_ACCESS event is posted for each bean whose
        // group id matches, with that group's external id as the data.
        if (strActiveTabGroupId != null) {
            TrackingEventManager tMgr = TrackingEventManagerFactory.getInstance();

            for (TabGroupBean tabGroupBean : tabGroupBeans) {
                TabGroup tg = tabGroupBean.getTabGroup();

                if (tg.getId().toExternalString().equals(strActiveTabGroupId)) {
                    TrackingEvent te = new TrackingEvent();
                    te.setType(TrackingEvent.Type.TAB_ACCESS);
                    te.setUserId(bbCtx.getUserId());
                    te.setData(tg.getId().toExternalString());
                    tMgr.postTrackingEvent(te);
                }
            }
        }
    }

    @Override
    public String getTabTabGroupIdStr(String internalHandle) throws PersistenceRuntimeException {
        // Scans the tabs available to the context user and looks for an enabled tab whose
        // navigation handle matches case-insensitively. It returns the first TabTabGroup id of the
        // first such tab that has one. A matching tab with no TabTabGroups lets the scan continue,
        // and null is returned if nothing qualifies.
        List<Tab> tabs =
                TabManagerFactory.getInstance().loadAvailableTabsForUser(
                        ContextManagerFactory.getInstance().getContext().getUser().getId());
        for (Tab t : tabs) {
            if (t.getNavigationItemHandle().equalsIgnoreCase(internalHandle) && t.getIsEnabled()) {
                List<TabTabGroup> tabTabGroupList = TabTabGroupDAO.get().loadByTabId(t.getId());
                // Just get the first TabTabGroup
                if (tabTabGroupList != null && tabTabGroupList.size() > 0) {
                    return tabTabGroupList.get(0).getId().toExternalString();
                }
            }
        }

        return null;
    }

    @Override
    public String getTabTabGroupIdStr(Tab.TabType tabType) throws PersistenceException {
        // Resolves the type to its handle and reuses the handle-based lookup.
        return getTabTabGroupIdStr(tabType.getHandle());
    }

}
