/*
 * Creates, updates, deletes and loads navigation tabs and their tab-group links, and for module
 * tabs it also maintains the portal layout family, default layout widths and module column order.
 * The three DAO fields serve most calls, while the module-tab methods use the portal layout
 * loaders and persisters directly. updateModuleTab calls updateTab first and then adjusts
 * customizability, column count and module placement, saving the layout family last. Deletions go
 * through one private helper that removes content-system resource links before the row is deleted.
 * Most read methods pass straight through to TabDAO; a few first resolve a tab-to-tab-group
 * association.
 */
package blackboard.platform.navigation.tab.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.data.navigation.TabTabGroup;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.persist.navigation.impl.TabGroupDAO;
import blackboard.persist.navigation.impl.TabTabGroupDAO;
import blackboard.platform.LicenseComponent;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.navigation.tab.ModuleTabDefaultLayoutBean;
import blackboard.platform.navigation.tab.TabManager;
import blackboard.portal.data.Layout;
import blackboard.portal.data.LayoutFamily;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleLayout;
import blackboard.portal.data.ModuleLayoutOrder;
import blackboard.portal.data.PortalEntitlement;
import blackboard.portal.persist.LayoutDbLoader;
import blackboard.portal.persist.LayoutDbPersister;
import blackboard.portal.persist.LayoutFamilyDbLoader;
import blackboard.portal.persist.LayoutFamilyDbPersister;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.portal.persist.ModuleLayoutOrderDbPersister;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A TabManager for CRUD for Tab, TabGroup and related entities
 */
public class TabManagerImpl implements TabManager
{
  /**
   * DAO instance fetched once per manager through its static accessor and shared by the create,
   * update, delete and load methods below.
   */
  TabDAO _tabDAO = TabDAO.get();

  /**
   * Used to resolve tab-to-tab-group association records by id or by tab in the association-based
   * lookups.
   */
  TabTabGroupDAO _tabTabGroupDAO = TabTabGroupDAO.get();

  /**
   * Used by loadAllAvailableByTabGroupIdAndRoleId to check whether a group restricts its tabs to
   * roles.
   */
  TabGroupDAO _tabGroupDAO = TabGroupDAO.get();

  @Override
  public void createTab(Tab t) throws PersistenceRuntimeException
  {
    // Only persists the tab; unlike updateTab it neither syncs a tab group label nor registers
    // embedded resource links.
    _tabDAO.persist(t);
  }

  @Override
  public void updateTab(Tab t) throws PersistenceRuntimeException
  {
    _tabDAO.persist(t);
    // Without the enterprise portal license, the label of the first tab group linked to this tab
    // is kept equal to the tab label; for example, renaming the tab to "Home" also renames that
    // group to "Home".
    if (!LicenseComponent.ENTERPRISE_PORTAL.isAvailable())
    {
        try
        {
          List<TabTabGroup> tabTabGroups = TabTabGroupDAO.get().loadByTabId(t.getId());
          TabGroupDAO tgDAO = TabGroupDAO.get();
          // With no linked groups nothing changes; with several, only the first association
          // returned is used.
          if(!tabTabGroups.isEmpty())
          {
            TabGroup tabGroup = tgDAO.loadById(tabTabGroups.get(0).getTabGroupId());
            tabGroup.setLabel(t.getLabel());
            tgDAO.persist(tabGroup);
          }
        }
        catch (Exception e)
        {
          // Any failure in the group sync becomes an unchecked exception whose message carries the
          // tab label and the original message; the tab itself was already persisted above.
          throw new RuntimeException("Can't update tab group for tab: " + t.getLabel() + " error: " + e.getMessage());
        }
    }
    // Register/update any links to resources in the content within this tab.
    ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerEmbeddedResourceLinks(ContextManagerFactory
        .getInstance().getContext().getCourseId(), t.getId(), t.getPageHeader());

  }

  @Override
  public void updateModuleTab(Tab tab, boolean isCustomizable, boolean isModify, int numColumns)
      throws PersistenceRuntimeException, KeyNotFoundException, PersistenceException, ValidationException
  {

    // updateTab runs before the type check, so a tab that is not a module tab is saved and only
    // then rejected with IllegalArgumentException.
    updateTab(tab);
    if (tab.getType() != Tab.Type.MODULES) throw new IllegalArgumentException("tab is not a module tab");

    LayoutFamilyDbPersister lfDbPersister = LayoutFamilyDbPersister.Default.getInstance();
    LayoutDbLoader lDbLoader = LayoutDbLoader.Default.getInstance();
    LayoutDbPersister lDbPersister = LayoutDbPersister.Default.getInstance();

    // The old customizable flag is captured before the family is changed, because both the layout
    // cleanup and the column-change condition below compare old and new values.
    LayoutFamily lf = LayoutFamilyDbLoader.Default.getInstance().loadByTabId(tab.getId());
    boolean oldIsCustomizable = lf.getCustomizableInd();
    boolean newIsCustomizable = isCustomizable;

    // Check and handle isCustomizable change.
    // If the Tab was customizable before and isn't now,
    // get all non-default layouts and delete them.
    if (oldIsCustomizable && !newIsCustomizable)
    {// change from customizable to not customizable
      // Turning customization off deletes every non-default layout in the family, so only the
      // default layout remains for the tab.
      List<Layout> layouts = lDbLoader.loadByFamilyLayoutId(lf.getId());
      for (int i = 0; i < layouts.size(); i++)
      {// remove custom
        Layout lyt = layouts.get(i);
        if (!lyt.isDefaultLayout()) lDbPersister.deleteById(lyt.getId());
      }
    }
    // Set only in memory here; the family is written by the final persist at the end of the
    // method.
    lf.setCustomizableInd(newIsCustomizable);

    // check for a change in number of columns and handle if it's a new one
    if (!isModify || !oldIsCustomizable || !newIsCustomizable)
    {
      // The column block runs for a new tab, or when either the old or new state is not
      // customizable; a modify that keeps the tab customizable skips it. Any family type other
      // than 1COL or 2COL counts as three old columns.
      int oldColumnNumber = 3;
      if (lf.getLayoutFamilyType() == LayoutFamily.Type.LAYOUT_1COL) oldColumnNumber = 1;
      else if (lf.getLayoutFamilyType() == LayoutFamily.Type.LAYOUT_2COL)
        oldColumnNumber = 2;

      int newColumnNumber = numColumns;

      // A new tab always gets default widths; on modify, widths reset only when the column count
      // actually changes, e.g. 3 to 2.
      if (!isModify || oldColumnNumber != newColumnNumber)
      {
        // The heavy load supplies the default layout's per-column module lists, which are read
        // when migrating modules below.
        Layout defaultLayout = lDbLoader.heavyLoadDefaultByTabId(tab.getId());

        // Any count other than 1 or 2, including 0 or 4, takes the three-column branch. Only the
        // widths of columns in the new layout are written, so for one column the second and third
        // widths keep their previous values.
        switch (newColumnNumber)
        {
          case 1 :
            defaultLayout.setContentColumn1(Layout.DEFAULT_1_COLUMN_WIDTH);
            lf.setLayoutFamilyType(LayoutFamily.Type.LAYOUT_1COL);
            break;
          case 2 :
            defaultLayout.setContentColumn1(Layout.DEFAULT_2_COLUMN_WIDTH);
            defaultLayout.setContentColumn2(Layout.DEFAULT_2_COLUMN_WIDTH);
            lf.setLayoutFamilyType(LayoutFamily.Type.LAYOUT_2COL);
            break;
          default :
            defaultLayout.setContentColumn1(Layout.DEFAULT_3_COLUMN_1_WIDTH);
            defaultLayout.setContentColumn2(Layout.DEFAULT_3_COLUMN_2_WIDTH);
            defaultLayout.setContentColumn3(Layout.DEFAULT_3_COLUMN_3_WIDTH);
            lf.setLayoutFamilyType(LayoutFamily.Type.LAYOUT_3COL);
            break;
        }
        lDbPersister.persist(defaultLayout);

        // if isModify we need to migrate modules in removed columns into the last column that is left.
        if (isModify)
        {
          // Only shrinking moves modules; growing from 1 to 3 columns leaves the added columns
          // empty.
          if (newColumnNumber < oldColumnNumber)
          {
            ModuleLayoutOrder mlo = new ModuleLayoutOrder();
            mlo.setLayoutId(defaultLayout.getId());
            // All three columns are copied so that no module is lost when the emptied columns are
            // merged.
            for (int i = 0; i < 3; i++)
            { // start out with a fully populated MLO
              List<Id> ids = mlo.getColumn(i);
              List<ModuleLayout> modules = defaultLayout.getColumn(i);
              for (ModuleLayout ml : modules)
                ids.add(ml.getModuleId());
            }

            // Destination is the last remaining column: for 3 to 1 it is index 0 and gets columns
            // 1 then 2 appended in order; for 3 to 2 it is index 1 and gets column 2.
            List<Id> destination = mlo.getColumn(newColumnNumber - 1);
            for (int i = newColumnNumber; i < 3; i++)
            { // dump all deleted columns' MLOs into last column left in MLO
              List<Id> source = mlo.getColumn(i);
              destination.addAll(source);
              source.clear();
            }
            // Written before the family type change is persisted at the end of the method.
            ModuleLayoutOrderDbPersister.Default.getInstance().persist(mlo);
          }
        }
      }
    }
    // persist the layout family as the last action
    lfDbPersister.persist(lf);
  }

  @Override
  public void updateDefaultLayout(ModuleTabDefaultLayoutBean defaultLayoutBean) throws KeyNotFoundException,
      PersistenceException, ValidationException
  {

    // The layout family id can be null; then the width logic falls to the three-column defaults,
    // and header, footer and pinned-module updates are skipped.
    final Layout layoutObj = LayoutDbLoader.Default.getInstance().loadDefaultByTabId(defaultLayoutBean.getTabId());
    final Id lfId = layoutObj.getLayoutFamilyId();
    LayoutFamily layoutFamilyObj = null;
    if (lfId != null)
    {
      layoutFamilyObj = LayoutFamilyDbLoader.Default.getInstance().loadById(lfId);
    }

    // Check to see if you need to update the width's
    final Layout lyt = layoutObj;
    // A radioPercent of null or "default" resets widths to the family's defaults, "percent" takes
    // widths from the bean, and any other value leaves the widths untouched.
    if (defaultLayoutBean.getRadioPercent() == null || defaultLayoutBean.getRadioPercent().equals("default"))
    {
      if (layoutFamilyObj != null && layoutFamilyObj.getLayoutFamilyType() == LayoutFamily.Type.LAYOUT_1COL)
      {
        lyt.setContentColumn1(Layout.DEFAULT_1_COLUMN_WIDTH);
      }
      else if (layoutFamilyObj != null && layoutFamilyObj.getLayoutFamilyType() == LayoutFamily.Type.LAYOUT_2COL)
      {
        lyt.setContentColumn1(Layout.DEFAULT_2_COLUMN_WIDTH);
        lyt.setContentColumn2(Layout.DEFAULT_2_COLUMN_WIDTH);
      }
      else
      {
        lyt.setContentColumn1(Layout.DEFAULT_3_COLUMN_1_WIDTH);
        lyt.setContentColumn2(Layout.DEFAULT_3_COLUMN_2_WIDTH);
        lyt.setContentColumn3(Layout.DEFAULT_3_COLUMN_3_WIDTH);
      }
    }
    else if (defaultLayoutBean.getRadioPercent() != null && defaultLayoutBean.getRadioPercent().equals("percent"))
    { // Need to update width's based on layout family type
      if (layoutFamilyObj != null && layoutFamilyObj.getLayoutFamilyType() == LayoutFamily.Type.LAYOUT_2COL)
      {
        lyt.setContentColumn1(100);
      }
      // 2-col
      if (layoutFamilyObj != null && layoutFamilyObj.getLayoutFamilyType() == LayoutFamily.Type.LAYOUT_2COL)
      {
        // Percent strings are parsed as floats and truncated, so "33.7" becomes 33; a non-numeric
        // string throws NumberFormatException.
        int content1Width = new Float(defaultLayoutBean.getColumnOnePercent()).intValue();
        int content2Width = new Float(defaultLayoutBean.getColumnTwoPercent()).intValue();
        lyt.setContentColumn1(content1Width);
        lyt.setContentColumn2(content2Width);
      }
      // 3-col or any other type
      else
      {
        // Reached for three-column families and also for one-column ones, where all three widths
        // are still taken from the bean.
        int content1Width = new Float(defaultLayoutBean.getColumnOnePercent()).intValue();
        int content2Width = new Float(defaultLayoutBean.getColumnTwoPercent()).intValue();
        int content3Width = new Float(defaultLayoutBean.getColumnThreePercent()).intValue();
        lyt.setContentColumn1(content1Width);
        lyt.setContentColumn2(content2Width);
        lyt.setContentColumn3(content3Width);
      }
    }
    // The UI style is copied only when the loaded layout reports itself as the default.
    if (lyt.isDefaultLayout()) lyt.setUIStyle(defaultLayoutBean.getUiStyle());

    // lyt and layoutObj are the same object, so the propagation call that follows hands
    // personalized layouts the widths and style just saved.
    LayoutDbPersister.Default.getInstance().persist(lyt);

    // update all personalized layouts from the default layout
    LayoutDbPersister.Default.getInstance().updatePersonalizedByDefaultLayout(layoutObj);

    // Header, footer and pinned modules live on the layout family, so they change only when the
    // layout has a family id.
    if (lfId != null)
    {
      if (defaultLayoutBean.getHeaderModule() != null)
      {
        // A null header value leaves the header unchanged, "noHeader" clears it to UNSET_ID, and
        // any other string is turned into a module id and loaded, storing the loaded module's id.
        if (!defaultLayoutBean.getHeaderModule().equals("noHeader"))
        {
          // Load the module and use its id
          final Id moduleId = Id.generateId(Module.DATA_TYPE, defaultLayoutBean.getHeaderModule());
          final Module modObj = ModuleDbLoader.Default.getInstance().loadById(moduleId);
          layoutFamilyObj.setHeaderModuleId(modObj.getId());
        }
        else
        {
          layoutFamilyObj.setHeaderModuleId(Id.UNSET_ID);
        }
      }

      if (defaultLayoutBean.getFooterModule() != null)
      {
        // Same rules as the header: null keeps the footer, "noFooter" clears it, and anything else
        // names a module to load.
        if (!defaultLayoutBean.getFooterModule().equals("noFooter"))
        {
          // Load the module and use its id
          final Id moduleId = Id.generateId(Module.DATA_TYPE, defaultLayoutBean.getFooterModule());
          final Module modObj = ModuleDbLoader.Default.getInstance().loadById(moduleId);
          layoutFamilyObj.setFooterModuleId(modObj.getId());
        }
        else
        {
          layoutFamilyObj.setFooterModuleId(Id.UNSET_ID);
        }
      }

      // Pinned modules are looked up with keys 1 to 3, matching the column numbers given to
      // setColumnTopModuleId; a null entry leaves that column's top module as it was.
      for (int i = 1; i <= 3; i++)
      {
        final Id pinnedModule = defaultLayoutBean.getPinnedModules().get(i);
        if (pinnedModule != null)
        {
          layoutFamilyObj.setColumnTopModuleId(pinnedModule, i);
        }
      }

      LayoutFamilyDbPersister.Default.getInstance().persist(layoutFamilyObj);
    }

    // build the module order of the default layout's columns from the column data
    ModuleLayoutOrder mlo = new ModuleLayoutOrder();
    // The order is rebuilt from the bean's column data, indexed 0 to 2, where each entry is
    // colon-separated module ids; for example "a:b" yields two ids in that order, and an empty
    // entry leaves that column empty.
    mlo.setLayoutId(layoutObj.getId());
    for (int i = 0; i < 3; i++)
    {
      List<Id> ids = mlo.getColumn(i);
      String columnDataStr = defaultLayoutBean.getColumnData().get(i);

      if (StringUtil.notEmpty(columnDataStr))
      {
        StringTokenizer st = new StringTokenizer(columnDataStr, ":");
        while (st.hasMoreTokens())
        {
          String tok = st.nextToken();
          Id modId = Id.generateId(Module.DATA_TYPE, tok);
          ids.add(modId);
        }
      }
    }
    ModuleLayoutOrderDbPersister.Default.getInstance().persist(mlo);

  }

  /**
   * A missing tab is ignored because KeyNotFoundException is swallowed, so deleting the same id
   * twice does nothing the second time.
   */
  @Override
  public void deleteById(Id id) throws PersistenceRuntimeException
  {
    try
    {
      delete(_tabDAO.loadById(id));
    }
    catch (KeyNotFoundException e)
    {
    }
  }

  /**
   * Resource links are unregistered only when the tab has a valid course id; then the tab row is
   * deleted by id.
   */
  private void delete(Tab t)
  {
    // Unregister any link to this tab in the Content System
    if (Id.isValidPkId(t.getCourseId()))
    {
      ContentSystemServiceExFactory.getInstance().getResourceLinkManager().unregisterResourceLinks(t.getCourseId(),
          t.getId());
    }
    _tabDAO.deleteById(t.getId());
  }

  /**
   * Unlike deleteById, lookup failures are not swallowed: any PersistenceException is rethrown as
   * PersistenceRuntimeException.
   */
  @Override
  public void deleteByNavigationItemHandle(String navigationItemHandle) throws PersistenceRuntimeException
  {
    try
    {
      delete(_tabDAO.loadByNavigationItem(navigationItemHandle));
    }
    catch (PersistenceException pe)
    {
      throw new PersistenceRuntimeException(pe);
    }
  }

  @Override
  public List<Tab> loadAll() throws PersistenceRuntimeException
  {
    return _tabDAO.loadAll();
  }

  @Override
  public List<Tab> loadAllByScope(Tab.Scope scope) throws PersistenceRuntimeException
  {
    return _tabDAO.loadAllByScope(scope);
  }

  /**
   * The MANAGE_TABS_VIEW entitlement uid is passed so the DAO can select tabs by that entitlement
   * for the user.
   */
  @Override
  public List<Tab> loadAllForUser(Id userId) throws PersistenceException
  {
    return _tabDAO.loadAllForUser(userId, PortalEntitlement.MANAGE_TABS_VIEW.getEntitlementUid());
  }

  @Override
  public List<Tab> loadAvailableTabsForUser(Id userId)
  {
    return _tabDAO.loadAvailableTabsForUser(userId);
  }

  /**
   * Returns a new list in input order without changing the input: disabled tabs are dropped, and
   * application or admin tabs with a non-empty navigation handle are kept only if the current user
   * has access; every other enabled tab is kept.
   */
  @Override
  public List<Tab> getAvailableTabs(List<Tab> tabsList) throws PersistenceRuntimeException, KeyNotFoundException,
      PersistenceException
  {
    ArrayList<Tab> availableTabs = new ArrayList<Tab>();
    for (Tab singleTab : tabsList)
    {
      if (!singleTab.getIsEnabled()) continue;

      if (singleTab.getType().equals(Tab.Type.APPLICATION) || singleTab.isAdminTab())
      {
        if (StringUtil.notEmpty(singleTab.getNavigationItemHandle()))
        {
          NavigationItemControl nic = NavigationItemControl.createInstance(singleTab);
          if (!nic.userHasAccess()) continue;
        }
      }
      availableTabs.add(singleTab);
    }
    return availableTabs;
  }

  /**
   * Resolves the association record first, then loads the tab it points to; a missing association
   * id raises KeyNotFoundException.
   */
  @Override
  public Tab loadByTabTabGroupId(Id tabTabGroupId) throws KeyNotFoundException, PersistenceRuntimeException
  {
    TabTabGroup tabtabGrp = _tabTabGroupDAO.loadById(tabTabGroupId);
    return _tabDAO.loadById(tabtabGrp.getTabId());
  }

  /**
   * Returns every tab in the group of the given association, not only the association's own tab.
   */
  @Override
  public List<Tab> loadAllByTabTabGroupId(Id tabTabGroupId) throws KeyNotFoundException, PersistenceRuntimeException
  {
    TabTabGroup tabtabGrp = _tabTabGroupDAO.loadById(tabTabGroupId);
    return _tabDAO.loadAllByTabGroupId(tabtabGrp.getTabGroupId());
  }

  @Override
  public List<Tab> loadAllAvailableByTabTabGroupId(Id tabTabGroupId) throws KeyNotFoundException,
      PersistenceRuntimeException
  {
    TabTabGroup tabtabGrp = _tabTabGroupDAO.loadById(tabTabGroupId);
    return _tabDAO.loadAllAvailableByTabGroupId(tabtabGrp.getTabGroupId());
  }

  @Override
  public List<Tab> loadAllAvailableByTabGroupId(Id tabGroupId) throws PersistenceRuntimeException
  {
    return _tabDAO.loadAllAvailableByTabGroupId(tabGroupId);
  }

  /**
   * Filters by role only when the group is set to restrict to roles; otherwise all available tabs
   * in the group are returned.
   */
  @Override
  public List<Tab> loadAllAvailableByTabGroupIdAndRoleId(Id tabGroupId, Id roleId) throws KeyNotFoundException,
      PersistenceRuntimeException
  {

    TabGroup tabGrp = _tabGroupDAO.loadById(tabGroupId);

    if (tabGrp.isRestrictToRoles()) return _tabDAO.loadAllAvailableByTabGroupIdAndRoleId(tabGroupId, roleId);
    else
      return _tabDAO.loadAllAvailableByTabGroupId(tabGroupId);
  }

  /**
   * With a set group id, looks up the single association for that group and tab; otherwise takes
   * the first association of the tab, returning null if there is none. The result is the
   * association id's external string.
   */
  @Override
  public String getTabTabGroupIdStr(Id tabGroupId, Id tabId) throws PersistenceRuntimeException, PersistenceException
  {
    TabTabGroup tabtabGrp = null;
    if (tabGroupId != null && !tabGroupId.equals(Id.UNSET_ID))
    {
      tabtabGrp = _tabTabGroupDAO.loadByTabIdAndTabGroupId(tabGroupId, tabId);
    }
    else
    {
      List<TabTabGroup> tabGrpLst = _tabTabGroupDAO.loadByTabId(tabId);
      if (tabGrpLst.size() <= 0)
      {
        return null;
      }
      tabtabGrp = tabGrpLst.get(0);
    }
    return tabtabGrp.getId().getExternalString();
  }

  @Override
  public Tab loadById(Id id) throws PersistenceRuntimeException, KeyNotFoundException
  {
    return _tabDAO.loadById(id);
  }

  @Override
  public List<Tab> loadByCourseIdAndScope(Id courseId, Tab.Scope scope) throws PersistenceRuntimeException
  {
    return _tabDAO.loadByCourseIdAndScope(courseId, scope);
  }

  @Override
  public Tab loadByNavigationItem(String handle) throws KeyNotFoundException, PersistenceException
  {
    return _tabDAO.loadByNavigationItem(handle);
  }

  /**
   * Null or empty input returns null; otherwise the string must exactly match a TabType constant
   * name or valueOf throws IllegalArgumentException. Only courses, community, services and admin
   * load a tab; other constants return null.
   */
  @Override
  public Tab loadByTabType(String tabType) throws KeyNotFoundException, PersistenceException
  {
    Tab tab = null;

    if (tabType != null && tabType.length() > 0)
    {
      Tab.TabType t = Tab.TabType.valueOf(tabType);
      switch (t)
      {
        case courses:
          tab = loadByNavigationItem(Tab.TabType.courses.getHandle());
          break;
        case community:
          tab = loadByNavigationItem(Tab.TabType.community.getHandle());
          break;
        case services:
          tab = loadByNavigationItem(Tab.TabType.services.getHandle());
          break;
        case admin:
          tab = loadByNavigationItem(Tab.TabType.admin.getHandle());
          break;
        default:
          break;
      }
    }

    return tab;
  }

  /**
   * Delegates directly to the DAO.
   */
  @Override
  public void repositionTab(Id tabId, int newPos) throws KeyNotFoundException, PersistenceException
  {
    _tabDAO.repositionTab(tabId, newPos);
  }

  @Override
  public Tab loadByTocId(Id tocId) throws KeyNotFoundException, PersistenceException
  {
    return _tabDAO.loadByTocId(tocId);
  }

  @Override
  public Tab loadByContentId(Id contentId) throws KeyNotFoundException, PersistenceException
  {
    return _tabDAO.loadByContentId(contentId);
  }

}
