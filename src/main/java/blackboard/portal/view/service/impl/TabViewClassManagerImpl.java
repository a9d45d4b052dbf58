package blackboard.portal.view.service.impl;

import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.data.navigation.TabTabGroup;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.impl.TabTabGroupDAO;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.observer.ObserverManagerFactory;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.navigation.tab.TabGroupManager;
import blackboard.platform.navigation.tab.TabGroupManagerFactory;
import blackboard.platform.navigation.tab.TabManager;
import blackboard.platform.navigation.tab.TabManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.portal.data.Layout;
import blackboard.portal.data.LayoutFamily;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleAdmin;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.data.ModuleLayout;
import blackboard.portal.data.ModuleType;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.data.PortalViewer;
import blackboard.portal.persist.LayoutDbLoader;
import blackboard.portal.persist.LayoutFamilyDbLoader;
import blackboard.portal.persist.ModuleAdminDbLoader;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.portal.persist.ModuleGroupDbLoader;
import blackboard.portal.persist.ModuleTypeDbLoader;
import blackboard.portal.persist.PortalBrandingDbLoader;
import blackboard.portal.persist.PortalViewerDbLoader;
import blackboard.portal.servlet.PortalConfig;
import blackboard.portal.servlet.PortalException;
import blackboard.portal.servlet.PortalRequestContext;
import blackboard.portal.servlet.TabPortalRequestContext;
import blackboard.portal.view.TabBean;
import blackboard.portal.view.TabViewClass;
import blackboard.portal.view.service.TabViewClassManager;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TabViewClassManagerImpl implements TabViewClassManager
{

  /**
   * {@inheritDoc}
   */
  @Override
  public TabViewClass load(final String serverName, final Id tabTabGroupId, final Tab tab, final boolean loadModules)
      throws PortalException
  {
    // The first three flags are includeAll, available and loadDefaultLayout, all off here, so only
    // the given tab is loaded, with the user's own layout.
    return load(serverName, tabTabGroupId, tab, false, false, false, loadModules, null);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public TabViewClass load(final String serverName, final Id tabTabGroupId, final Tab tab, final boolean loadModules, final List<PortalRole> roles)
      throws PortalException
  {
    return load(serverName, tabTabGroupId, tab, false, false, false, loadModules, roles);
  }  

  /**
   * {@inheritDoc}
   */
  @Override
  public TabViewClass loadTab(final String serverName, final Id tabTabGroupId, final String tabType, final Id tabId)
      throws PortalException
  {
    // Unlike the Tab overloads, this always loads modules.
    return load(serverName, tabTabGroupId, tabType, tabId, false, false, false, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TabViewClass loadTab(final String serverName, final Id tabTabGroupId, final String tabType, final Id tabId,
      final boolean loadDefaultLayout) throws PortalException
  {
    return load(serverName, tabTabGroupId, tabType, tabId, false, false, loadDefaultLayout, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TabViewClass loadAllAvailable(final String serverName, final Id tabTabGroupId, final Tab tab)
      throws PortalException
  {
    // includeAll and available both on: every tab in the group that the user may see becomes a
    // sibling bean.
    return load(serverName, tabTabGroupId, tab, true, true, false, true, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TabViewClass loadAll(final String serverName, final Id tabTabGroupId, final String tabType, final Id tabId)
      throws PortalException
  {
    // includeAll on, available off: siblings come from all tabs of the group, still passed through
    // getAvailableTabs.
    return load(serverName, tabTabGroupId, tabType, tabId, true, false, false, true);
  }

  /**
   * Does the work of the public load methods.
   * @param serverName
   * @param tabTabGroupId
   * @param tabType
   * @param tabId
   * @param includeAll
   * @param available
   * @param loadDefaultLayout
   * @param loadModules
   * @return TabViewClass
   * @throws PortalException
   */
  private TabViewClass load(final String serverName, final Id tabTabGroupId, final String tabType, final Id tabId,
      final boolean includeAll, final boolean available, final boolean loadDefaultLayout, final boolean loadModules)
      throws PortalException
  {
    try
    {
      Tab tab = null;
      final TabManager tabManager = TabManagerFactory.getInstance();

      // An id takes precedence over a type; with neither, tab stays null and the group's first tab
      // is chosen later.
      if (null != tabId)
      {
        tab = tabManager.loadById(tabId);
      }
      else if ((null != tabType) && (tabType.length() > 0))
      {
        tab = tabManager.loadByTabType(tabType);
      }
      return load(serverName, tabTabGroupId, tab, includeAll, available, loadDefaultLayout, loadModules, null);
    }
    catch (final Exception e)
    {
      // Any failure, including one already a PortalException from the inner load, is wrapped with
      // this message.
      throw new PortalException("Error loading tab", e);
    }
  }

  /**
   * Does the work of the public load methods.
   * @param serverName
   * @param tabTabGroupId
   * @param tab
   * @param includeAll
   * @param available
   * @param loadDefaultLayout
   * @param loadModules
   * @return
   * @throws PortalException
   */
  private TabViewClass load(final String serverName, Id tabTabGroupId, final Tab tab, final boolean includeAll,
      final boolean available, final boolean loadDefaultLayout, final boolean loadModules, final List<PortalRole> portalRoles)
      throws PortalException
  {

    // The view class is created before the try so that a tab, layout or modules already set on it
    // are kept when no tab resolves and later steps are skipped.
    final TabViewClass viewClass = new TabViewClass();
    try
    {
      final Context ctx = ContextManagerFactory.getInstance().getContext();
      final Id userId = ctx.getUserId();

      // An unset Id counts the same as no user; both stop the load with a PortalException that
      // wraps a BbSecurityException.
      if ((null == userId) || !userId.isSet())
      {
        throw new PortalException("No user is currently logged in", new BbSecurityException());
      }

      final User user = ctx.getUser();
      viewClass.setUser(user);
      // Guests never get customizable tabs; this flag reaches both the tab beans and the request
      // context.
      boolean canCustomize = !user.isGuest();
      boolean removeLoginModule = false;
      boolean isGuestUser = user.isGuest();
      // The branded role is looked up only for guests; for signed-in users it stays null, so
      // loadModule and setLayout skip the branded-role path.
      final PortalRole pdeRole = isGuestUser ? getPortalRole(serverName, user) : null;
      final boolean isDelegatedAdmin = getIsDelegatedAdmin(user.getId());
      setTabAndSiblings(tabTabGroupId, tab, viewClass, includeAll, available, ctx, canCustomize);

      // With no tab resolved the view class holds only the user and any tab beans, and no layout
      // or modules are loaded.
      if (null != viewClass.getTab())
      {
        // Read again from the context because setTabAndSiblings has just stored the group id it
        // resolved, which may differ from the argument when that was null.
        tabTabGroupId = ctx.getTabTabGroupId();
        // Only module tabs have a layout; every other tab type stops once the tab itself is set.
        if (viewClass.getTab().getType().equals(Tab.Type.MODULES))
        {

          setLayout(tabTabGroupId, viewClass.getTab(), userId, isGuestUser, pdeRole, canCustomize, false, viewClass,
              loadDefaultLayout, isDelegatedAdmin, portalRoles);
          
          if (loadModules)
          {
            setModules(viewClass.getLayout(), viewClass, user, isGuestUser, pdeRole, portalRoles);
          }
        }
      }
    }
    catch (final PortalException pe)
    {
      // Rethrown as is so that the message is not wrapped a second time by the generic handler
      // below.
      throw pe;
    }
    catch (final Exception e)
    {
      throw new PortalException("An exception occurred while getting the tab information", e);
    }
    return viewClass;
  }

  /**
   * Gets the portal role of the branded PDE.
   * @param serverName
   * @param user
   * @return PortalRole
   * @throws PersistenceException
   */
  private PortalRole getPortalRole(final String serverName, final User user) throws PersistenceException
  {
    final Id userId = user.getId();
    PortalRole pdeRole = null;
    try
    {
      final Branding currentBrand = BrandingManager.Factory.getInstance().getBrandingByHostNameAndUser(serverName,
          userId);

      PortalBranding pb = null;
      // Only a brand with a set id has portal branding; otherwise no PDE role is used and guests
      // fall back to the plain paths.
      if ((null != currentBrand.getId()) && currentBrand.getId().isSet())
      {
        pb = PortalBrandingDbLoader.Default.getInstance().loadById(currentBrand.getId());
      }
      final Id roleId = ((null == pb) ? null : pb.getPDERoleId());
      if (null != roleId)
      {
        try
        {
          pdeRole = PortalRoleDbLoader.Default.getInstance().loadById(roleId);
        }
        catch (KeyNotFoundException e)
        {
          // A missing role is logged at debug level and the method returns null rather than
          // failing the page.
          LogServiceFactory.getInstance().logDebug("Error loading branded PDE role " + roleId, e);
        }
      }
    }
    catch (BrandingException e)
    {
      // A branding failure also yields null, so a guest is then treated as having no branded role.
      LogServiceFactory.getInstance().logDebug("Error loading PDE brand for host " + serverName, e);
    }
    return pdeRole;
  }

  /**
   * Determines if the user is a delegated administrator, i.e. administers at least one module of a dynamic portal.
   * @param userId
   * @return boolean
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  private boolean getIsDelegatedAdmin(final Id userId) throws KeyNotFoundException, PersistenceException
  {
    // Outside a dynamic portal nobody counts as a delegated admin and no query is run.
    if (PortalConfig.isDynamicPortal())
    {
      final List<ModuleAdmin> adminModules = ModuleAdminDbLoader.Default.getInstance().loadByUserId(userId);
      return !adminModules.isEmpty();
    }
    return false;
  }

  /**
   * Initializes the tab beans for this tab and sibling tabs.
   * @param tabTabGroupId
   * @param tab
   * @param tabViewClass
   * @param includeAll
   * @param available
   * @param ctx
   * @param canCustomize
   * @throws Exception
   */
  private void setTabAndSiblings(final Id tabTabGroupId, final Tab tab, final TabViewClass tabViewClass, final boolean includeAll,
      final boolean available, final Context ctx, final boolean canCustomize) throws Exception
  {
    // Reads as: not includeAll and a tab is given. Only then is the single tab used without
    // loading its siblings.
    if ((includeAll || (null == tab)) == false)
    {
      // we can just get the single tab.
      ctx.setAttribute("tab_id", tab.getId());

      Id tabTabGroupId2 = tabTabGroupId;
      if (null == tabTabGroupId2)
      {
        // When neither the caller nor the context supplies a group, the tab's first group is used;
        // it may still be null.
        tabTabGroupId2 = getTabTabGroupId(tab, ctx);
      }
      ctx.setAttribute("tab_tab_group_id", tabTabGroupId2);
      tabViewClass.setTab(tab);
    }
    else
    {
      setTabSiblings(tabTabGroupId, tabViewClass, tab, includeAll, available, ctx, canCustomize);
    }
  }

  /**
   * Gets the tab tab group id.
   * @param tab
   * @param ctx
   * @return Id
   */
  private Id getTabTabGroupId(final Tab tab, final Context ctx)
  {
    Id tabTabGroupId = ctx.getTabTabGroupId();
    if ((null == tabTabGroupId) && (null != tab))
    {
      // A tab can belong to several groups; the first one returned is taken.
      final List<TabTabGroup> lst = TabTabGroupDAO.get().loadByTabId(tab.getId());
      if ((null != lst) && !lst.isEmpty())
      {
        tabTabGroupId = lst.get(0).getId();
      }
    }
    return tabTabGroupId;
  }

  /**
   * Loads the tab beans for tabs that might be siblings of the current tab (if there is a current tab).
   * @param tabTabGroupId
   * @param tabViewClass
   * @param tab
   * @param includeAll
   * @param available
   * @param ctx
   * @param canCustomize
   * @throws Exception
   */
  private void setTabSiblings(final Id tabTabGroupId, final TabViewClass tabViewClass, Tab tab, final boolean includeAll,
      final boolean available, final Context ctx, final boolean canCustomize) throws Exception
  {

    List<Tab> siblingTabsList;
    final List<TabBean> personalTabs = new ArrayList<TabBean>();
    final List<TabBean> systemTabs = new ArrayList<TabBean>();
    Id tabTabGroupId1 = tabTabGroupId;

    if (null == tabTabGroupId1)
    {
      tabTabGroupId1 = getTabTabGroupId(tab, ctx);
    }

    // With no group and no tab there is nothing to list or mark active, so the view class is left
    // without a tab.
    if ((null == tabTabGroupId1) && (null == tab))
    {
      // can't retrieve the tab tab, so cannot index into them.
      return;
    }

    final TabManager tabManager = TabManagerFactory.getInstance();
    if (null != tabTabGroupId1)
    {
      if (available)
      {
        siblingTabsList = tabManager.loadAllAvailableByTabTabGroupId(tabTabGroupId1);
      }
      else
      {
        siblingTabsList = tabManager.loadAllByTabTabGroupId(tabTabGroupId1);
      }
    }
    else
    {
      // With a tab but no group, the tab is its own only sibling, and its URL below carries no
      // group id.
      siblingTabsList = new ArrayList<Tab>();
      siblingTabsList.add(tab);
    }

    if (null != siblingTabsList)
    {

      final TabGroupManager tabGrpMgr = TabGroupManagerFactory.getInstance();
      final TabGroup tabGrp = (null != tabTabGroupId1) ? tabGrpMgr.loadByTabTabGroupId(tabTabGroupId1) : null;

      // Whichever source is used, the list is narrowed again to the tabs available to the current
      // user.
      final List<Tab> availableSiblingTabsList = tabManager.getAvailableTabs(siblingTabsList);
      for (final Tab singleTab : availableSiblingTabsList)
      {

        final TabBean tb = new TabBean(singleTab);
        if (null != tabGrp)
        {
          final String tabTabGrpId = tabManager.getTabTabGroupIdStr(tabGrp.getId(), singleTab.getId());
          final String url = "/webapps/portal/execute/tabs/tabAction?tabId=%s&tab_tab_group_id=%s";
          tb.setUrl(String.format("/webapps/portal/execute/tabs/tabAction?tabId=%s&tab_tab_group_id=%s", singleTab
              .getId().getExternalString(), tabTabGrpId));
        }
        else
        {
          tb.setUrl("/webapps/portal/execute/tabs/tabAction?tabId=" + singleTab.getId().getExternalString());
        }
        tb.setTabTitle(singleTab.getLabel());

        // mark the bean of the current tab as active
        if (null != tab)
        {
          // Tab ids are compared, not tab objects, so a bean from a fresh load still matches the
          // requested tab.
          tb.setIsActive(tab.getId().equals(singleTab.getId()));
        }

        if (singleTab.getType().equals(Tab.Type.MODULES))
        {
          try
          {
            final LayoutFamily lytFm = LayoutFamilyDbLoader.Default.getInstance().loadByTabId(singleTab.getId());
            if (null != lytFm)
            {
              // A tab bean is customizable only when its layout family allows it and the user is
              // not a guest; with no family the bean's own default stands.
              tb.setCustomizable((lytFm.getCustomizableInd() && canCustomize));
            }
          }
          catch (final KeyNotFoundException e)
          {
            LogServiceFactory.getInstance().logError("Error getting the Layout family for " + singleTab.getLabel(), e);
            // A missing layout family is logged and rethrown, so one bad module tab fails the
            // whole sibling load.
            throw e;
          }
        }

        // Tabs of any other scope get no bean in either list, though they may still be the active
        // tab.
        switch (singleTab.getScope())
        {
        case PERSONAL:
          personalTabs.add(tb);
          break;
        case SYSTEM:
          systemTabs.add(tb);
          break;
        }
      }
    }

    // With no requested tab the first system tab becomes active, else the first personal tab; with
    // neither, no tab is set.
    if (null == tab)
    {
      TabBean tb = null;
      if (systemTabs.size() > 0)
      {
        tb = systemTabs.get(0);
      }
      else if (personalTabs.size() > 0)
      {
        tb = personalTabs.get(0);
      }
      if (null != tb)
      {
        tb.setIsActive(true);
        tab = tb.getTab();
        tb.setTabTitle(tab.getLabel());
      }
    }

    // Bean lists are published only when siblings were asked for; the no-tab path also fills them
    // but drops them otherwise.
    if (includeAll)
    {
      tabViewClass.setSystemTabBeans(systemTabs);
      tabViewClass.setPersonalTabBeans(personalTabs);
    }

    if (null != tab)
    {
      // These context attributes are read later, for example through ctx.getTabTabGroupId in load.
      ctx.setAttribute("tab_id", tab.getId());
      ctx.setAttribute("tab_tab_group_id", tabTabGroupId1);
      tabViewClass.setTab(tab);
    }
  }

  /**
   * Initializes module information into the TabViewClass.
   * @param layout
   * @param viewClass
   * @param user
   * @param isGuestUser
   * @param pdeRole
   * @throws PersistenceException
   */
  private void setModules(final Layout layout, final TabViewClass viewClass, final User user, final boolean isGuestUser, final PortalRole pdeRole, final List<PortalRole> portalRoles)
      throws PersistenceException
  {
    // get the list of lists of ModuleLayout objects
    final List<List<ModuleLayout>> columns = layout.getColumns();
    final Id layoutFamilyId = layout.getLayoutFamilyId();
    LayoutFamily layoutFamily = null;
    // calc the number of columns from the layout family type
    if (null != layoutFamilyId)
    {
      layoutFamily = LayoutFamilyDbLoader.Default.getInstance().loadById(layoutFamilyId);
    }
    // The layout family type fixes the column count; with no family the default type's count is
    // used.
    final int actualNumColumns = ((null == layoutFamily) ? LayoutFamily.Type.DEFAULT.getIntValue() : layoutFamily
        .getLayoutFamilyType().getIntValue());
    final int numColumnsInDbObject = columns.size();
    // Extra stored columns are dropped from the end. Example: 4 stored columns and a family value
    // of 3 removes index 3 only, leaving indexes 0 to 2.
    if (numColumnsInDbObject > actualNumColumns)
    {
      // remove the extra columns of the layout.
      for (int x = numColumnsInDbObject; x > actualNumColumns; x--)
      {
        columns.remove(x - 1);
      }
    }
    final ModuleDbLoader moduleDbLoader = ModuleDbLoader.Default.getInstance();
    final ModuleTypeDbLoader moduleTypeDbLoader = ModuleTypeDbLoader.Default.getInstance();

    if (null != layoutFamily)
    {
      // get header modules if any
      Id headModId = layoutFamily.getHeaderModuleId();
      // The ccwizard filter check runs before loading, so a filtered header module is never loaded
      // or set.
      if (Id.isValid(headModId) && !isFilterModuleForUser(headModId, user.getId()))
      {
        try
        {
          // A missing header module is only logged; the footer, column tops and columns still
          // load.
          viewClass.setHeaderModule(loadModule(moduleDbLoader, headModId, user, isGuestUser, pdeRole, portalRoles));
          viewClass.setHeaderModuleType(moduleTypeDbLoader.loadByExtRef(viewClass.getHeaderModule()
              .getModuleTypeExtRef()));
        }
        catch (final KeyNotFoundException e)
        {
          // do not need to fail here, just log and swallow the exception
          final String msg = "Failed to load header module of tab " + viewClass.getTab().getId().toExternalString();
          LogServiceFactory.getInstance().logDebug(msg, e);
        }
      }

      // get footer modules if any
      Id footModId = layoutFamily.getFooterModuleId();
      if (Id.isValid(footModId) && !isFilterModuleForUser(footModId, user.getId()))
      {
        try
        {
          viewClass.setFooterModule(loadModule(moduleDbLoader, footModId, user, isGuestUser, pdeRole, portalRoles));
          viewClass.setFooterModuleType(moduleTypeDbLoader.loadByExtRef(viewClass.getFooterModule()
              .getModuleTypeExtRef()));
        }
        catch (final KeyNotFoundException e)
        {
          // do not need to fail here, just log and swallow the exception
          final String msg = "Failed to load footer module of tab " + viewClass.getTab().getId().toExternalString();
          LogServiceFactory.getInstance().logDebug(msg, e);
        }
      }

      // get column top modules if any
      final Module[] topModules = new Module[3];
      final ModuleType[] topModuleTypes = new ModuleType[3];
      Id colTopId;
      for (int x = 0; x < topModules.length; x++)
      {
        colTopId = layoutFamily.getColumnTopModuleId(x + 1);
        if (Id.isValid(colTopId) && !isFilterModuleForUser(colTopId, user.getId()))
        {
          try
          {
            topModules[x] = loadModule(moduleDbLoader, colTopId, user, isGuestUser, pdeRole, portalRoles);
            topModuleTypes[x] = moduleTypeDbLoader.loadByExtRef(topModules[x].getModuleTypeExtRef());
          }
          catch (final KeyNotFoundException e)
          {
            // do not need to fail here, just log and swallow the exception
            final String msg = "Failed to load column %d top module of tab "
                + viewClass.getTab().getId().toExternalString();
            LogServiceFactory.getInstance().logDebug(String.format(msg, x + 1), e);
          }
        }
      }
      viewClass.setColumnTopModules(topModules);
      viewClass.setColumnTopModuleTypes(topModuleTypes);
    }

    // load other modules in tab modules group
    final List<List<Module>> moduleColumns = new ArrayList<List<Module>>();
    final List<List<ModuleType>> moduleTypeColumns = new ArrayList<List<ModuleType>>();
    List<Module> moduleHColumns;
    List<ModuleType> moduleTypeHColumns;
    // round 1: extract ccwizard filter module from the ModuleLayout columns
    List<int[]> modulePositions = new ArrayList<int[]>();
    int colIndex = 0;
    // Round 1 loads every module and builds module and type columns in parallel to the layout
    // columns, skipping filtered modules.
    for (List<ModuleLayout> column : columns)
    {
      moduleHColumns = new ArrayList<Module>();
      moduleTypeHColumns = new ArrayList<ModuleType>();
      int rowIndex = 0;
      for (ModuleLayout moduleLayout : column)
      {
        Module module = moduleDbLoader.heavyLoadById(moduleLayout.getModuleId());
        // Every ccwizard filter module is recorded, so none of them is loaded and shown.
        if (isFilterModuleForUser(module.getId(), user.getId()))
        {
          // record the module layout position of the ccwizard filter module
          modulePositions.add(new int[] { colIndex, rowIndex });
        }
        else
        {
          // this is to filter out su-bb-admin-updates for non-admin
          boolean isHidden = !SecurityUtil.userHasEntitlement("cloud.admin.VIEW");
          if (isHidden && StringUtil.isEqual(module.getModuleTypeExtRef(), "su-bb-admin-updates"))
          {
            // record its position the same way as the filter module
            modulePositions.add(new int[] { colIndex, rowIndex });
          }
          else
          {
            ModuleType moduleType = moduleTypeDbLoader.loadByExtRef(module.getModuleTypeExtRef());
            moduleHColumns.add(module);
            moduleTypeHColumns.add(moduleType);
          }
        }
        // The counters advance for every layout entry, so each recorded position is that entry's
        // column and row in the layout.
        rowIndex++;
      }
      moduleColumns.add(moduleHColumns);
      moduleTypeColumns.add(moduleTypeHColumns);
      colIndex++;
    }
    // round 2: remove ccwizard filter
    // Round 2 removes the recorded entries from the layout columns so they line up with the module
    // columns built without them. Later positions go first so earlier ones stay valid.
    for (int i = modulePositions.size() - 1; i >= 0; i--)
    {
      int colPosition = modulePositions.get(i)[0];
      int rowPosition = modulePositions.get(i)[1];
      columns.get(colPosition).remove(rowPosition);
    }

    // set in the TabViewClass
    viewClass.setLayoutColumns(columns);
    viewClass.setColumnsModule(moduleColumns);
    viewClass.setColumnsModuleType(moduleTypeColumns);
  }

  /**
   * Loads module from the database.
   * @param moduleDbLoader
   * @param moduleId
   * @param user
   * @param isGuestUser
   * @param pdeRole
   * @param portalRoles 
   * @return Module
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  private Module loadModule(final ModuleDbLoader moduleDbLoader, final Id moduleId, final User user,
      final boolean isGuestUser, final PortalRole pdeRole, final List<PortalRole> portalRoles)
      throws KeyNotFoundException, PersistenceException
  {
    // Order of precedence: branded PDE role for guests, then the caller's portal roles, then the
    // user's own roles.
    if (isGuestUser && (null != pdeRole))
    {
      /*
       * If this is a guest user, and there's branding information, we must load the information based on the branded
       * role.
       */
      return moduleDbLoader.heavyLoadByIdAndPortalRoles(moduleId, Arrays.asList(pdeRole));
    }

    /*
     * Load the module for the given portal roles.
     */
    if (null != portalRoles)
    {
      return moduleDbLoader.heavyLoadByIdAndPortalRoles(moduleId, portalRoles);
    }
    
    /*
     * Otherwise load the module for the user.
     */
    return moduleDbLoader.heavyLoadByIdAndUser(moduleId, user.getId());

  }

  /**
   * Initializes the values of the PortalRequestContext
   * @param tabTabGroupId
   * @param userId
   * @param canCustomize
   * @param removeLoginModule
   * @param viewClass
   * @param loginModuleLayoutToAdd
   * @param loginModuleLayoutToRemove
   * @param isDelegatedAdmin
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  private void setPortalRequestContext(final Id tabTabGroupId, final Id userId, final boolean canCustomize,
      final boolean removeLoginModule, final TabViewClass viewClass, final ModuleLayout loginModuleLayoutToAdd,
      final ModuleLayout loginModuleLayoutToRemove, final boolean isDelegatedAdmin) throws KeyNotFoundException, PersistenceException
  {
    final PortalViewer pv = PortalViewerDbLoader.Default.getInstance().loadByUserId(userId);
    final List<PortalRole> userPortalRoles = PortalRoleDbLoader.Default.getInstance().loadAllByUserId(userId);
    PortalRequestContext prc;
    // The request context gets the login layout to remove when removal is on, otherwise the one to
    // add, which may be null.
    if (removeLoginModule)
    {
      prc = new TabPortalRequestContext(viewClass.getLayout(), viewClass.getLayoutFamily(), pv, canCustomize, viewClass.getTab(),
          tabTabGroupId, userPortalRoles, loginModuleLayoutToRemove);
      prc.setRemoveLogin(true);
    }
    else
    {
      prc = new TabPortalRequestContext(viewClass.getLayout(), viewClass.getLayoutFamily(), pv, canCustomize, viewClass.getTab(),
          tabTabGroupId, userPortalRoles, loginModuleLayoutToAdd);
    }
    // setting the area name to be the tab's title.
    prc.setAreaName(viewClass.getTab().getLabel());

    // Customizability of the view follows the request context, not just the canCustomize argument.
    viewClass.setIsCustomizable(prc.getCustomizableInd());
    viewClass.setIsDelegatedAdmin(isDelegatedAdmin);
    viewClass.setPortalRequestContext(prc);
  }

  /**
   * Processes the login module
   * @param isGuestUser
   * @param removeLoginModule
   * @param layout
   * @param loginModuleLayout
   * @return List<List<ModuleLayout>>
   */
  private List<List<ModuleLayout>> processLoginModule(final boolean isGuestUser, final boolean removeLoginModule,
      final Layout layout, final ModuleLayout loginModuleLayout)
  {
    final List<List<ModuleLayout>> columns = layout.getColumns();
    if (isGuestUser && (null != loginModuleLayout))
    {
      final int loginModuleColumnNumber = loginModuleLayout.getColumnNumber();
      final int loginModulePosition = loginModuleLayout.getPosition();
      boolean foundLoginModule = false;
      // The stored column number indexes the layout columns directly, so it must be within the
      // column count.
      List<ModuleLayout> list = columns.get(loginModuleColumnNumber);
      for (ModuleLayout module : list)
      {
        if (module.getId().equals(loginModuleLayout.getId()))
        {
          foundLoginModule = true;
          break;
        }
      }
      if (!foundLoginModule)
      {
        // A position equal to the column size is a valid insert at the end; only a larger one
        // needs the append branch.
        if (loginModulePosition > list.size())
        {
          // just add it at the end if the position is beyond the column size
          list.add(loginModuleLayout);
        }
        else
        {
          list.add(loginModulePosition, loginModuleLayout);
        }
      }
    }
    // Removal applies only to signed-in users, and only if the entry at the stored position is the
    // login module itself.
    if (!isGuestUser && removeLoginModule && (null != loginModuleLayout))
    {
      final int loginModuleColumnNumber = loginModuleLayout.getColumnNumber();
      final int loginModulePosition = loginModuleLayout.getPosition();
      final List<ModuleLayout> list = columns.get(loginModuleColumnNumber);
      //checking array bounds before accessing the array
      if ((loginModulePosition < list.size()) && (list.get(loginModulePosition).getId().equals(loginModuleLayout.getId())))
      {
        list.remove(loginModulePosition);
      }
    }
    return columns;
  }

  /**
   * Sets the layout for a given tab, user, and portal role.
   * @param tabTabGroupId
   * @param tab
   * @param userId
   * @param isGuestUser
   * @param pdeRole
   * @param canCustomize
   * @param removeLoginModule
   * @param viewClass
   * @param loadDefaultLayout
   * @param isDelegatedAdmin
   * @param portalRoles
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  private void setLayout(final Id tabTabGroupId, final Tab tab, final Id userId, final boolean isGuestUser,
      final PortalRole pdeRole, final boolean canCustomize, boolean removeLoginModule, final TabViewClass viewClass,
      final boolean loadDefaultLayout, final boolean isDelegatedAdmin, final List<PortalRole> portalRoles)
      throws KeyNotFoundException, PersistenceException
  {
    Layout layout;
    ModuleLayout loginModuleLayoutToAdd = null;
    ModuleLayout loginModuleLayoutToRemove = null;
    layout = null;

    // Default layouts: system tabs ignore roles, other scopes use the user's roles, and explicit
    // portal roles override both.
    if (loadDefaultLayout)
    {
      if (null == portalRoles)
      {
        if (tab.getScope() == Tab.Scope.SYSTEM)
        {
          layout = LayoutDbLoader.Default.getInstance().heavyLoadDefaultByTabId(tab.getId());
        }
        else
        {
          layout = LayoutDbLoader.Default.getInstance().heavyLoadDefaultByTabIdAndUserRoles(tab.getId(), userId);
        }
      }
      else
      {
        layout = LayoutDbLoader.Default.getInstance().heavyLoadDefaultByTabIdAndPortalRoles(tab.getId(), portalRoles);
      }
    }
    else
    {
      try
      {
        final Context ctx = ContextManagerFactory.getInstance().getContext();
        final User user = ctx.getUser();

        // Branded guests get the role's default layout and keep the login module, which
        // processLoginModule adds back if absent.
        if (isGuestUser && (null != pdeRole))
        {
          layout = LayoutDbLoader.Default.getInstance().heavyLoadDefaultByTabIdAndPortalRole(tab.getId(), pdeRole);
          loginModuleLayoutToAdd = getLoginLayout(layout);
        }
        else if (null != portalRoles)
        {
          layout = LayoutDbLoader.Default.getInstance().heavyLoadDefaultByTabIdAndPortalRoles(tab.getId(), portalRoles);
        }
        else if (Tab.Scope.COURSE.equals(tab.getScope()) && ObserverUtil.isObserver(user))
        {
          // Observers see the observee's course layout, or their own when nobody is being
          // observed.
          User observee = ObserverManagerFactory.getInstance().getCurrentObservee(user);
          Id courseUserId;
          if (null != observee)
          {
            courseUserId = observee.getId();
          }
          else
          {
            courseUserId = user.getId();
          }
          try
          {
            layout = LayoutDbLoader.Default.getInstance().heavyLoadByUserIdAndTabId(courseUserId, tab.getId());
          }
          catch (KeyNotFoundException knfe)
          {
            // We might not have the observee's portal config, use observer's view instead.
            layout = LayoutDbLoader.Default.getInstance().heavyLoadDefaultByTabIdAndUserRoles(tab.getId(), userId);
          }
        }
        else
        {
          layout = LayoutDbLoader.Default.getInstance().heavyLoadByUserIdAndTabId(userId, tab.getId());
        }
      }
      catch (final KeyNotFoundException e)
      {
        // return default layout
        layout = LayoutDbLoader.Default.getInstance().heavyLoadDefaultByTabIdAndUserRoles(tab.getId(), userId);
        loginModuleLayoutToRemove = getLoginLayout(layout);
      }
    }
    if (null != loginModuleLayoutToRemove)
    {
      // A login module found in the fallback layout always forces removal, whatever the caller
      // passed.
      removeLoginModule = true;
    }

    // The columns are changed in place on the layout, so the returned list is not needed here.
    processLoginModule(isGuestUser, removeLoginModule, layout,
        removeLoginModule ? loginModuleLayoutToRemove : loginModuleLayoutToAdd);
    // get layout family
    final LayoutFamily lytFm = LayoutFamilyDbLoader.Default.getInstance().loadByTabId(tab.getId());

    viewClass.setLayoutFamily(lytFm);
    viewClass.setLayout(layout);

    setPortalRequestContext(tabTabGroupId, userId, canCustomize, removeLoginModule, viewClass, loginModuleLayoutToAdd,
        loginModuleLayoutToRemove, isDelegatedAdmin);
  }

  /**
   * Gets the login layout.
   * @param layout
   * @return ModuleLayout
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  private ModuleLayout getLoginLayout(final Layout layout) throws KeyNotFoundException, PersistenceException
  {
    final List<Module> list = ModuleDbLoader.Default.getInstance().heavyLoadByModuleType("bb/login");
    // At least one module of type bb/login must exist, or get(0) throws before the layout is
    // searched.
    final Module loginModule = list.get(0);
    return layout.findModuleLayoutFromModuleId(loginModule.getId());
  }

  /**
   * Tests whether the module to be used for a tab or custom module is a filtered module (i.e.,
   * ccwizard) for the given user. It returns false if the ccwizard module cannot be loaded, and
   * true if the wizard execute entitlement is not granted.
   * @param moduleId - the unique module id
   * @param userId - the unique user id
   * @return true if moduleId is wizard filtered module for userId, false otherwise
   */
  @Override
  public boolean isFilterModuleForUser(Id moduleId, Id userId)
  {
    // Invalid module or user ids are never treated as filtered.
    if (! Id.isValid(moduleId) || ! Id.isValid(userId))
      return false;

    // Lazy loading ccwizardModuleId to a context object. It will be looked up and saved only first time.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // The ccwizard module id is looked up once per context and cached under ccw_module_id.
    Id ccwizardModuleId = (null == ctx.getAttribute("ccw_module_id")) ? null : (Id) ctx.getAttribute("ccw_module_id");
    // lazy loading ccwizardModuleId into context cxt
    if (! Id.isValid(ccwizardModuleId))
    {
      try {
        ccwizardModuleId = ModuleDbLoader.Default.getInstance().loadByExtRef("platform/coursecreationwizard").getId();
      }
      catch (PersistenceException pe)
      {
        LogServiceFactory.getInstance().logDebug("Error loading ccwizardModuleId ", pe);
        // If the wizard module cannot be loaded nothing is filtered.
        return false;
      }
      ctx.setAttribute("ccw_module_id", ccwizardModuleId);
    }

    // moduleId != ccwizardModuleId
    if (! moduleId.equals(ccwizardModuleId))
      return false;

    // otherwise moduleId is the same as ccwizardModuleId

    // checking ccw wizard execute entitlement
    Entitlement ccwExecEntitlement = new Entitlement("system.course.creation.wizard.EXECUTE");
    // Users without the wizard execute entitlement never see the wizard module.
    if (! SecurityUtil.userHasEntitlement(ccwExecEntitlement))
      // not granted the CCW execute entitlement, then suppress displaying of CCW wizard module
      return true;

    // get the portal role list 
    List<PortalRole> roleList;
    try {
      roleList = PortalRoleDbLoader.Default.getInstance().loadAllByUserId(userId);
    } 
    catch (PersistenceException pe)
    {
      LogServiceFactory.getInstance().logDebug("Error loading role list for the user: user id = " + userId, pe);
      return false;
    }

    // if the only user role is student, then suppress
    if (roleList.size() == 1 && roleList.get(0).getRoleID().equalsIgnoreCase("student"))
      return true;

    // gather all non-student roles in nonStdRoleList and check whether userId is a student (student.inst role)
    boolean hasStudentInstRole = false;
    List<PortalRole> nonStdRoleList = new ArrayList<PortalRole>();

    for (PortalRole role : roleList)
    {
      if (role.getRoleID().equalsIgnoreCase("student"))
      {
        hasStudentInstRole = true;
        continue;
      }
      
      nonStdRoleList.add(role); // a non-student role            
    }

    // if userId doesn't have student.inst role, then it is not among those restricted roles for CCW
    if (hasStudentInstRole == false)
      return false;  

    // check whether module group restricts the access for the given non-student roles
    if (nonStdRoleList.size() > 0)
    {
      List<ModuleGroup> mgList;

      // retrieve module groups for ccwizardModuleId 
      try {  
        mgList = ModuleGroupDbLoader.Default.getInstance().loadByModuleId(ccwizardModuleId);
      } 
      catch (PersistenceException pe)
      {
        String msg = "Error loading module group for module: module id = " + ccwizardModuleId;
        LogServiceFactory.getInstance().logDebug(msg, pe);
        return false;
      }

      // go through each module group to see whether it has restricted acess
      for (ModuleGroup mg : mgList)
      {
        // A group open to everyone, or one tied to any non-student role of the user, lets the
        // module show.
        if (mg.getModuleGroupType() == ModuleGroup.Type.EVERYONE)
          return false; // anyone is allowed to access ccw wizard, so don't suppress

        for (PortalRole role : nonStdRoleList)
        {
          if (role.getId().equals(mg.getPortalRoleId()))
            return false; // a non-student role of the user may access the ccw wizard, so don't suppress
        }
      }
    }

    // otherwise userId has student.inst role and it is in the restricted role list for CCW wizard access 
    return true;
  }
}
