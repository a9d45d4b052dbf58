package blackboard.platform.navigation.tab.impl;

import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.data.navigation.TabGroupControl;
import blackboard.data.navigation.TabGroupInstRoles;
import blackboard.data.navigation.TabTabGroup;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.navigation.impl.NavigationCache;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.persist.navigation.impl.TabGroupDAO;
import blackboard.persist.navigation.impl.TabGroupInstRolesDAO;
import blackboard.persist.navigation.impl.TabTabGroupDAO;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.navigation.tab.TabGroupManager;
import blackboard.platform.navigation.tab.TabManager;
import blackboard.platform.navigation.tab.TabManagerFactory;
import blackboard.platform.navigation.tab.UserTabTabGroupUtil;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.portal.data.PortalEntitlement;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of TabGroupManager.
 */
public class TabGroupManagerImpl implements TabGroupManager
{
  /**
   * DAOs used by this manager
   */
  private final TabGroupDAO _tabGrpDAO;
  private final TabTabGroupDAO _ttgDAO;
  private final TabDAO _tabDAO;
  private final TabGroupInstRolesDAO _roleDAO;

  /**
   * Default constructor
   */
  public TabGroupManagerImpl()
  {
    _tabGrpDAO = TabGroupDAO.get();
    _ttgDAO = TabTabGroupDAO.get();
    _tabDAO = TabDAO.get();
    _roleDAO = TabGroupInstRolesDAO.get();
  }

  /**
   * @see blackboard.platform.navigation.tab.TabGroupManager#save(blackboard.data.navigation.TabGroup,
   *      java.util.List, java.util.List, java.util.List)
   */
  @Override
  public void save(TabGroup t, List<String> selectedTabIdList,
      List<String> unselectedTabIdList, List<String> rolesIdList)
      throws PersistenceException
  {
    // Either the create or the modify entitlement is enough to save; the denial is wrapped in a
    // PersistenceException so callers see a single checked exception type.
    if (!PortalEntitlement.MANAGE_TAB_GROUPS_CREATE.isEntitled()
        && !PortalEntitlement.MANAGE_TAB_GROUPS_MODIFY.isEntitled())
    {
      throw new PersistenceException(new BbSecurityException(BundleUtil
          .getMessage("common", "common.accessdenied.text")));
    }

    // Persisting first gives a new group its id, which the membership and role rows below refer
    // to.
    _tabGrpDAO.persist(t);

    //
    // Change group membership
    //
    modifyGroupMembership(selectedTabIdList, unselectedTabIdList, t.getId());

    //
    // change available roles
    //
    if (t.isRestrictToRoles())
    {
      // The role list is read only on this branch, so it may be empty or ignored when the group is
      // not restricted to roles.
      modifyAvailableRoles(rolesIdList, t.getId());
      //invalidate the cache
      NavigationCache.getInstance().flushInstRolesByTabGroupId(t.getId());      
    }
    else
    {
      // the tab group is NOT restricted to roles anymore.
      _roleDAO.deleteByGroupId(t.getId());
    }
  }

  /**
   * @see blackboard.platform.navigation.tab.TabGroupManager#deleteTabGroupById(blackboard.persist.Id)
   */
  @Override
  public void deleteTabGroupById(Id id)
  {
    PortalEntitlement.MANAGE_TAB_GROUPS_DELETE.checkEntitlement();
    _tabGrpDAO.deleteById(id);
  }
  
  /**
   * @see blackboard.platform.navigation.tab.TabGroupManager#repositionTabGroup(Id, int)
   */
  @Override
  public void repositionTabGroup(Id tabGrpId, int newPos)
    throws KeyNotFoundException, PersistenceException
  {
    PortalEntitlement.MANAGE_TAB_GROUPS_MODIFY.checkEntitlement();
    _tabGrpDAO.repositionTabGroup(tabGrpId, newPos);
  }
  
  /**
   * @see blackboard.platform.navigation.tab.TabGroupManager#loadById(blackboard.persist.Id)
   */
  @Override
  public TabGroup loadById(Id tabGroupId)
    throws KeyNotFoundException
  {
    return _tabGrpDAO.loadById(tabGroupId);
  }

  /**
   * @see blackboard.platform.navigation.tab.TabGroupManager#loadByTabTabGroupId(blackboard.persist.Id)
   */
  @Override
  public TabGroup loadByTabTabGroupId(Id tabTabGroupId) throws KeyNotFoundException {
  	return _tabGrpDAO.loadByTabTabGroupId(tabTabGroupId);
  }

  /**
   * @see blackboard.platform.navigation.tab.TabGroupManager#loadAllTabsByTabGroupId(blackboard.persist.Id)
   */
  @Override
  public List<Tab> loadAllTabsByTabGroupId(Id tabGroupId)
  {
    return _tabDAO.loadAllByTabGroupId(tabGroupId);
  }

  /**
   * @see blackboard.platform.navigation.tab.TabGroupManager#loadAllTabGroups()
   */
  @Override
  public List<TabGroup> loadAllTabGroups()
  {
    return _tabGrpDAO.loadOrderedTabGroupsList();
  }

  /**
   * @see blackboard.platform.navigation.tab.TabGroupManager#loadEnabledTabGroups()
   */
  @Override
  public List<TabGroup> loadEnabledTabGroups()
  {
    return _tabGrpDAO.loadEnabledTabGroups();
  }

  @Override
  public List<TabGroup> loadAllManageableForUser(Id userId)
    throws PersistenceException
  {
    return _tabGrpDAO.loadAllForUser(userId,
        PortalEntitlement.MANAGE_TAB_GROUPS_VIEW.getEntitlementUid());
  }

  /**
   * @see blackboard.platform.navigation.tab.TabGroupManager#loadTabTabGroupsByTabId(blackboard.persist.Id)
   */
  @Override
  public List<TabTabGroup> loadTabTabGroupsByTabId(Id tabId)
  {
    return _ttgDAO.loadByTabId(tabId);
  }

  /**
   * @see blackboard.platform.navigation.tab.TabGroupManager#loadByTabGrpReferenceName(java.lang.String)
   */
  @Override
  public TabTabGroup loadByTabGrpReferenceName(String refName)
  {
    Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
    
    // Without a user in context there is nothing to look up, so null is returned the same way as
    // when no match is found.
    if(userId == null)
      return null;
    
    List<TabTabGroup> ttgs = _ttgDAO.loadByUserAndName(userId, refName);
    if (ttgs.isEmpty())
    {
      return null;
    }
    else
    {
      // Only the first match is returned when the user has several rows for the name.
      return (ttgs.get(0));
    }
  }

  /**
   * @see blackboard.platform.navigation.tab.TabGroupManager#loadByTabReferenceName(java.lang.String)
   */
  @Override
  public TabTabGroup loadByTabReferenceName(String refName)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    return _ttgDAO.loadByTabReferenceName(refName);
  }

  /**
   * @see blackboard.platform.navigation.tab.TabGroupManager#modifyTabMembership(blackboard.persist.Id,
   *      java.util.List)
   */
  @Override
  public void modifyTabMembership(Id tabId,
      List<String> selectedGroupIdList) throws PersistenceException
  {
    PortalEntitlement.MANAGE_TAB_GROUPS_MODIFY.checkEntitlement();
    // This copy ends up holding only the selected ids that have no existing row; existing rows are
    // removed from it as they are seen.
    List<String> newGroupIds = new ArrayList<String>(selectedGroupIdList);
    List<TabTabGroup> existingGroupsList = _ttgDAO.loadByTabId(tabId);

    for (TabTabGroup ttg : existingGroupsList)
    {
      String tabGroupIdStr = ttg.getTabGroupId().getExternalString();
      // List.remove drops a single occurrence, so an id listed twice in the selection that is
      // already a member still gets one new row.
      newGroupIds.remove(tabGroupIdStr);

      // Unlike group membership, any existing group missing from the selection is deleted, so an
      // empty selection removes the tab from every group.
      if (!selectedGroupIdList.contains(tabGroupIdStr))
      {
        _ttgDAO.deleteById(ttg.getId());
      }
    }

    for (String groupToAddId : newGroupIds)
    {
      TabTabGroup ttgToAdd = new TabTabGroup();
      ttgToAdd.setTabId(tabId);
      ttgToAdd.setTabGroupId(Id.generateId(TabTabGroup.DATA_TYPE, groupToAddId));

      _ttgDAO.persist(ttgToAdd);
    }
  }

  @Override
  public void removeTabFromGroup(Id tabId, Id tabGroupId)
      throws KeyNotFoundException, PersistenceException
  {
    PortalEntitlement.MANAGE_TAB_GROUPS_MODIFY.checkEntitlement();
    // Argument order follows the DAO call as written: the group id first, then the tab id.
    TabTabGroup ttg = _ttgDAO.loadByTabIdAndTabGroupId(tabGroupId, tabId);
    _ttgDAO.deleteById(ttg.getId());
  }

  /**
   * Modify the group membership of the tab. Check the UI to see all of the
   * cases that will come in to this method. This method will add tabs to the
   * group if they were not originally in. And it will remove the tabs that are
   * not needed. CAUTION: that you don't want to remove the tabs when the tabs
   * are neither selected or unselected. There is another method removeTabFromGroup
   * that does this for us.
   * 
   * @param selectedTabIdList
   * @param unselectedTabIdList
   * @param groupId
   * @throws PersistenceException
   */
  private void modifyGroupMembership(List<String> selectedTabIdList,
      List<String> unselectedTabIdList, Id groupId)
      throws PersistenceException
  {
    // Same approach as modifyTabMembership: remove ids that already have rows, and whatever
    // remains is added.
    List<String> newTabIds = new ArrayList<String>(selectedTabIdList);

    List<TabTabGroup> existingTabsList = _ttgDAO.loadByTabGroupId(groupId);

    for (TabTabGroup ttg : existingTabsList)
    {
      String tabIdStr = ttg.getTabId().getExternalString();
      newTabIds.remove(tabIdStr);

      // don't want to remove the tabs that were neither selected or unselected
      if (!selectedTabIdList.contains(tabIdStr)
          && unselectedTabIdList.contains(tabIdStr))
      {
        _ttgDAO.deleteById(ttg.getId());
      }
    }

    for (String tabToAddId : newTabIds)
    {
      TabTabGroup tabTabGroup = new TabTabGroup();
      // The tab id is built from the TabGroup data type, as the code stands.
      tabTabGroup.setTabId(Id.generateId(TabGroup.DATA_TYPE, tabToAddId));
      tabTabGroup.setTabGroupId(groupId);

      _ttgDAO.persist(tabTabGroup);
    }

  }

  private void modifyAvailableRoles(List<String> selectedRoleIdList,
      Id groupId) throws PersistenceException
  {
    List<String> newRoleIdList = new ArrayList<String>(selectedRoleIdList);

    List<TabGroupInstRoles> existingRolesList = _roleDAO
        .loadByTabGroupId(groupId);

    for (TabGroupInstRoles role : existingRolesList)
    {
      String roleIdStr = role.getInstitutionRoleId().getExternalString();
      newRoleIdList.remove(roleIdStr);

      // Every existing role absent from the selection is deleted; an empty selection clears all
      // roles.
      if (!selectedRoleIdList.contains(roleIdStr))
      {
        _roleDAO.deleteById(role.getId());
      }
    }

    for (String roleToAddId : newRoleIdList)
    {
      TabGroupInstRoles role = new TabGroupInstRoles();
      role.setInstitutionRoleId(Id.generateId(PortalRole.DATA_TYPE, roleToAddId));
      role.setTabGroupId(groupId);

      _roleDAO.persist(role);
    }
  }

  /**
   * Gets the current TabTabGroup object to go to in order to load a [tab] page
   * from the selected tab group.
   * 
   * @param strTabTabGroupId - a potential TabTabGroupId to check against first.  if no valid entry, will 
   * determine which tab to load defaults.
   * @param pdeRoleId - The role id of the user.
   * @return A TabTabGroup object.
   * @throws PersistenceException
   */
  @Override
  public TabTabGroup getCurrentTabTabGroup(String strTabTabGroupId, Id pdeRoleId, boolean isGuestUser) throws PersistenceException
  {
    TabGroup tg = null;
    TabTabGroup ttg = null;
    List<TabTabGroup> tabTabGroupList = null;

    TabManager tabMgr = TabManagerFactory.getInstance();

    // validate incoming tab tab group id and see if it is visible to the user
    if(StringUtil.notEmpty(strTabTabGroupId) && !strTabTabGroupId.equalsIgnoreCase("noActiveTabGroup"))
    {
      try
      {
        Id tabTabGroupId   = Id.generateId(TabTabGroup.DATA_TYPE, strTabTabGroupId);
        ttg = TabTabGroupDAO.get().loadById( tabTabGroupId );

        List<Tab> tabList = tabMgr.loadAllAvailableByTabTabGroupId(tabTabGroupId);
        List<Tab> availableTabs = tabMgr.getAvailableTabs(tabList);

        // The requested group is used only when it has at least one available tab and the user has
        // access to it.
        if(availableTabs.size() > 0)
        {
          TabGroup tempTabGroup = TabGroupDAO.get().loadById(ttg.getTabGroupId());

          TabGroupControl tempTGC = TabGroupControl.createInstance(tempTabGroup);

          // Guests are checked against the given role id; other users are checked against the
          // current context.
          if(isGuestUser)
          {
            if(tempTGC.userHasAccess(pdeRoleId))
              tg = tempTabGroup;
          }
          else
          {
            if(tempTGC.userHasAccess())
              tg = tempTabGroup;
          }
        }
      }
      catch (IllegalArgumentException e)
      {
        // ignored - valid tabTabGroupId parameters are not guaranteed
      }
      catch (PersistenceException e)
      {
        // ignored - valid tabTabGroupId parameters are not guaranteed
      }
    }
   
    // if this is still null, we need to look for a default
    if(tg == null)
    {
      // look for an enabled tab group the user can access that has available tabs
      List<TabGroup> enabledTabGroups = TabGroupDAO.get().loadEnabledTabGroups();
      // The first accessible group that has available tabs wins; if none has tabs, tg is left as
      // the last accessible group scanned.
      for (TabGroup tempTabGroup : enabledTabGroups) {
        TabGroupControl tempTGC = TabGroupControl.createInstance(tempTabGroup);
        if (isGuestUser) {
          if(tempTGC.userHasAccess(pdeRoleId)) {
            tg = tempTabGroup;
          }
        } else {
          if(tempTGC.userHasAccess()) {
            tg = tempTabGroup;
          }
        }
        if(tg != null) {
        	List<Tab> tabList = tabMgr.loadAllAvailableByTabGroupId(tg.getId());
            List<Tab> availableTabs = tabMgr.getAvailableTabs(tabList);
            if (availableTabs.size() > 0) {
            	break;
            }
        }
      }
      if (tg != null) {
         tabTabGroupList = TabTabGroupDAO.get().loadByTabGroupId(tg.getId());
         if (tabTabGroupList != null && tabTabGroupList.size() > 0)
         {
         	// The group's first membership row is reloaded by its id rather than used directly.
         	ttg = TabTabGroupDAO.get().loadById(tabTabGroupList.get(0).getId());
         }
      } else {    	  
    	// When no group is accessible, the fallback is the first membership row of the tab whose
    	// external reference is "my_institution".
    	List<Tab> tabs = TabManagerFactory.getInstance().loadAll();
    	for (Tab t : tabs) {
    		if (t.getExtRef().equalsIgnoreCase("my_institution")) {
    			List<blackboard.data.navigation.TabTabGroup> ttgLst = TabTabGroupDAO.get().loadByTabId(t.getId());
    			if (ttgLst != null && ttgLst.size() > 0) {
    				ttg = ttgLst.get(0);
    			}
    		}    		    		    		
    	}    	
      }
    }

    // try to return a tab and tab group that the user last used if one is
    // available and its the one to load.
    long storedId = -1;
    
    // get the stored last-tab-tabgroup.
	if (tg != null) {
		// -1 means no stored choice; there is none to read when no group was found.
		storedId = UserTabTabGroupUtil.getTabTabGroupForTabGroup(tg.getId());
	}
    
    // The stored last-used tab overrides the choice only when the caller passed no id at all.
    if(storedId != -1L && StringUtil.isEmpty(strTabTabGroupId))
    {
      try
      {
        Id tabTabGroupId = Id.generateId(TabTabGroup.DATA_TYPE, storedId);
        TabTabGroup tempTtg = TabTabGroupDAO.get().loadById(tabTabGroupId);

        Tab tab = tabMgr.loadById(tempTtg.getTabId());

        // HREF tabs are never restored as the last-used tab; any failure keeps the ttg already
        // chosen.
        if (tab.getType() != Tab.Type.HREF)
        {
          ttg = tempTtg;
        }
      }
      catch (Exception e)
      {
        // ignore and continue
      }
    }
    
    return ttg;
  }
  

}
