/*
 * Decides which tab groups are visible to the current user or to a given institution role.
 * createInstance loads the group's linked TabGroupInstRoles once and keeps them alongside the
 * group. The access checks combine the enabled flag, the restrict-to-roles flag and a match
 * against those links. The static list methods load all groups in order, wrap each one in a
 * control and keep the groups that pass. The role-based list also drops groups with no tabs
 * available to that role.
 */
package blackboard.data.navigation;

import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.navigation.impl.TabGroupDAO;
import blackboard.persist.navigation.impl.TabGroupInstRolesDAO;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.navigation.tab.TabManagerFactory;

import java.util.ArrayList;
import java.util.List;

public final class TabGroupControl 
{
    private final TabGroup _tabGroup;
    private final List<TabGroupInstRoles> _tabGroupInstRoles;

    private TabGroupControl(TabGroup tg, List<TabGroupInstRoles> tabGroupInstRoles)
    {
        _tabGroup = tg;
        _tabGroupInstRoles = tabGroupInstRoles;
    }
    
    public boolean isRoleSelected(User user) {
      boolean bRoleCheck = false;
      //If the user has the guest role, just return right away.
      if(user.getSystemRole().equals(User.SystemRole.GUEST)) return false;
      
      // Any exception from loading or matching roles is caught below and logged, which leaves the
      // result false. A load failure therefore hides a restricted group.
      try {
        
          List<PortalRole> portalRoles = PortalRoleDbLoader.Default.getInstance().loadAllByUserId(user.getId());
          
          //make a list of roles belonging to the user
          List<Id> rolePks = new ArrayList<Id>();
          for(int x = 0 ; x < portalRoles.size() ; x++){
              PortalRole role = portalRoles.get(x);
              rolePks.add(role.getId());
          }
          
  
          //grab the list of roles for whom the tab group is enabled
          for(int i = 0 ; i < _tabGroupInstRoles.size() ; i++){
              // Example: a user holding roles A and B against a group linked to C and B matches at
              // B and returns true at once.
              TabGroupInstRoles tgir = _tabGroupInstRoles.get(i);
              //check if user has the role assigned, then they can view the tab group
              if(rolePks.contains(tgir.getInstitutionRoleId())){
                  bRoleCheck = true;
                  return bRoleCheck;
              }
          }
        
          
        
      } catch (Exception e) {
          LogServiceFactory.getInstance().logError("Could not load user roles",e);
      }
    return bRoleCheck;
  }
    
    public boolean isAvailableToRole(User user) {
        boolean value = _tabGroup.isEnabled();
        // An unrestricted group only needs to be enabled. A restricted one also needs a role match
        // from isRoleSelected.
        if (_tabGroup.isRestrictToRoles())
        {
          value &= isRoleSelected(user);
        }
        return value;
      }

      public boolean userHasAccess()
      {
        boolean value = _tabGroup.isEnabled();
        ContextManager ctxMgr = null;
        ctxMgr = ContextManagerFactory.getInstance();
        // Uses the user from the current context. The enabled flag is tested again inside
        // isAvailableToRole, which does not change the result.
        Context ctx = ctxMgr.getContext();

          value &= isAvailableToRole(ctx.getUser());

        return value;
      }
      
      public boolean userHasAccess(Id roleId)
      {
        boolean value = _tabGroup.isEnabled();
        ContextManager ctxMgr = null;
        ctxMgr = ContextManagerFactory.getInstance();
        ctxMgr.getContext();
          // Checks the given role id directly instead of looking up a user's roles.
          value &= isAvailableToRoleId(roleId);
        return value;
      }

      public boolean isAvailableToRoleId(Id roleId) {
        boolean value = false;
        if (_tabGroup.isEnabled())
        {
          // Example: a restricted group linked to roles A and C gives true for C and false for B.
          // An unrestricted enabled group gives true for any role, and a disabled group gives
          // false for every role.
          if(_tabGroup.isRestrictToRoles()){
            //loop through roles
            for(int x = 0 ; x < _tabGroupInstRoles.size() ; x++){
              TabGroupInstRoles tgir = _tabGroupInstRoles.get(x);
              if(roleId.equals(tgir.getInstitutionRoleId())){
                value = true;
                break;
              }
            }
          } else {
            value = true;
          }
  
        }
        return value;
      }
    
    public static List<TabGroup> getTabGroupsByUser()
    {
      TabGroupDAO tgDAO = TabGroupDAO.get();
      // The DAO returns the groups already ordered, and the loop adds matches in that order, so
      // the result keeps it.
      List<TabGroup> tabGroups = tgDAO.loadOrderedTabGroupsList();
      
      List<TabGroup> tabGroupsForUser = new ArrayList<TabGroup>();
  
      //check which tab groups the user should see and return those only
      for(int i = 0 ; i < tabGroups.size() ; i++){
         TabGroup tabGroup = tabGroups.get(i);
         TabGroupControl tgc = TabGroupControl.createInstance(tabGroup);
         if(tgc.userHasAccess()){
             //add to list
             tabGroupsForUser.add(tabGroup);
         }
      }
      return tabGroupsForUser;
    }

    public static List<TabGroup> getTabGroupsByRoleId(Id roleId)
    {
      TabGroupDAO tgDAO = TabGroupDAO.get();
      List<TabGroup> tabGroups = tgDAO.loadOrderedTabGroupsList();
      
      List<TabGroup> tabGroupsForUser = new ArrayList<TabGroup>();
  
      //check which tab groups the role should see and return those only
      for(int i = 0 ; i < tabGroups.size() ; i++){
         TabGroup tabGroup = tabGroups.get(i);
         TabGroupControl tgc = TabGroupControl.createInstance(tabGroup);
         // A group is listed only if the role may see it and it holds at least one tab available
         // to that role. The tab count triggers a separate load for each group that passes the
         // first check.
         if(tgc.userHasAccess(roleId) && numberOfAvailableTabsByRoleId(roleId, tabGroup.getId()) > 0){
             //add to list
             tabGroupsForUser.add(tabGroup);
         }
      }
      return tabGroupsForUser;
    }
    
    public static int numberOfAvailableTabsByRoleId(Id roleId, Id tabGroupId)
    {
    	List<Tab> tabs = null;
    	try {
			// Failures of these two kinds are logged and counted as zero tabs. The null check
			// covers a failed load, and the size check covers an empty list.
			tabs = TabManagerFactory.getInstance().loadAllAvailableByTabGroupIdAndRoleId(tabGroupId,roleId);
		} catch (KeyNotFoundException | PersistenceRuntimeException e) {
            LogServiceFactory.getInstance().logError("Could not load tabs for tab group", e);
		}
  
      if (tabs != null && tabs.size() > 0)
        return tabs.size();
      
      return 0;
    }

    public static TabGroupControl createInstance(TabGroup tg)
    {  
      List<TabGroupInstRoles> tabGroupInstRoles;

      // Only a group whose id is a PkId has role links to load. Any other group gets an empty
      // list, so if it is restricted it matches no user or role.
      if(tg.getId() instanceof PkId){
          //load related roles
          tabGroupInstRoles = TabGroupInstRolesDAO.get().loadByTabGroupId(tg.getId());
      } else {
          //there are no roles related to this tab group
          tabGroupInstRoles = new ArrayList<TabGroupInstRoles>();
      }

      return new TabGroupControl(tg,tabGroupInstRoles);
    }
}
