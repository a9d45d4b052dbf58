package blackboard.platform.navigation.tab;

import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;

/**
 * Stores and retrieves the active tabTabGroup for a given tab group for the current user.
 * The value is kept in temporary user data.
 */
public class UserTabTabGroupUtil
{
  /**
   * Prefix joined with the tab group's external id, so each tab group gets its own key.
   */
  public static final String TAB_TAB_GROUP_FOR_TAB_GRP = "tab_tab_group_for";
        
  /**
   * Set the temporary user data value for a given tabTabGroupId that is for a certain tab group
   * @param tabGroupId
   * @param tabTabGroupId
   */
  public static void setTabTabGroupForTabGroup(Id tabGroupId, Id tabTabGroupId)
  {
    // The cast fails with ClassCastException for any Id that is not a PkId.
    long tabTabGrpId = ((PkId)tabTabGroupId).getKey();
    String key = TAB_TAB_GROUP_FOR_TAB_GRP + tabGroupId.getExternalString();
    UserDataService userDataService = UserDataServiceFactory.getInstance();
    // Errors from the store are ignored, so a failed write is silent and a later read returns -1.
    userDataService.setLongIgnoreError(key, tabTabGrpId,
                                     UserDataService.Scope.TEMPORARY, false);
  }
  
  /**
   * Retrieve some temporary user data to get the active tabTabGroup that is for a given tab group
   * @param tabGroupId
   * @return The tabTabGroupId that is active for a given tab group. returns -1 if not found.
   */
  public static long getTabTabGroupForTabGroup(Id tabGroupId)
  {
    // Stays -1 when no value has been stored for this tab group in the temporary scope.
    long tabTabGroupId = -1L;
    try
    {
      UserDataService userDataService = UserDataServiceFactory.getInstance();
      String key = TAB_TAB_GROUP_FOR_TAB_GRP  + tabGroupId.getExternalString();
      tabTabGroupId = userDataService.getLong(key, UserDataService.Scope.TEMPORARY, tabTabGroupId);
    }
    catch(Exception e)
    {
      // Any failure, including a null tabGroupId, is rethrown unchecked rather than falling back
      // to -1.
      throw new PersistenceRuntimeException(e);
    }
    return tabTabGroupId;
  }

}
