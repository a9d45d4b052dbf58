package blackboard.platform.navigation.tab;

import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.data.navigation.TabTabGroup;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

import java.util.List;

/**
 * The TabGroupManager is responsible for db saves and loads to/from the TabGroup data object as well as
 * to/from the join table, tab_tab_grp.
 */
public interface TabGroupManager
{
  // denotes that when saving we should not update the active tab group for this save
  public static final String NO_ACTIVE_TAB_GROUP = "noActiveTabGroup";

  /**
   * Persists a TabGroup to db and update its tabs.
   * @param tabGroup the tab group object to save
   * @param enabledTabGroupReferenceNames the list of enabled tab group references that this tab should show up in.
   * @param enabledCourseRoleNames the list of enabled course role names
   * @param enabledOrgRoleNames the list of enabled org role names
   * @throws PersistenceException When an error occurs.
   */
  @Transaction
   public void save(TabGroup tabGroup, List<String> enabledTabGroupReferenceNames,
                    List<String> enabledCourseRoleNames, List<String> enabledOrgRoleNames) throws PersistenceException;
    
  /**
   * Method to DELETE a TabGroup by the primary Id of the tab group
   * @param tabGroupId The primary key for identifying the tab group to delete
   * @throws PersistenceException When an error occurs.
   */
  public void deleteTabGroupById(Id tabGroupId) throws PersistenceException;
  
  /**
   * Re-position this TabGroup in the series of TabGroups
   * @param tabGroupId The primary key for identifying the tab group to reposition
   * @param userIndex 1-based index.
   * @throws KeyNotFoundException
   * @throws PersistenceException When an error occurs.
   */
  public void repositionTabGroup(Id tabGroupId, int userIndex) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Method to load a TabGroup instance by its primary Id
   * @param tabGroupId The primary key for identifying the tab group to load
   * @return The TabGroup instance as identified by the key
   * @throws KeyNotFoundException
   */
  public TabGroup loadById(Id tabGroupId) throws KeyNotFoundException;
  
  /**
   * Get a TabGroup by the primary key for TabTabGroup. 
   * @param tabTabGroupId The primary key of a TabTabGroup that references a TabGroup
   * @return The TabGroup instance
   * @throws KeyNotFoundException If it can't find the TabGroup for the given tabTabGroupId
   */
  public TabGroup loadByTabTabGroupId(Id tabTabGroupId) throws KeyNotFoundException;
   
  /**
   * Retrieves an {@link List} of all {@link TabGroup} objects that are enabled
   * @return an {@link List} of all {@link TabGroup} objects that are enabled
   */
  public List<TabGroup> loadEnabledTabGroups();
  
  /**
   * Retrieves an {@link List} of all {@link TabGroup} objects 
   * @return an {@link List} of all {@link TabGroup} objects 
   */
  public List<TabGroup> loadAllTabGroups();
  
  /**
   * Loads all TabGroups that can be managed in the control panel for a given user.
   * @param userId The user primary key of the user loading the TabGroups
   * @return A list of TabGroup instances the user can manage
   * @throws PersistenceException On error
   */
  public List<TabGroup> loadAllManageableForUser(Id userId) throws PersistenceException;
  
  /**
   * Load TabTabGroup objects by TabGroupId and then call into TabManager to get all Tabs associated with
   * each TabTabGroup
   * @param tabGroupId The primary key Id of the TabGroup
   * @return A list of all Tabs that are part of the TabTabGroups that are in the given TabGroup
   */
  public List<Tab> loadAllTabsByTabGroupId(Id tabGroupId);
  
  /**
   * Retrieves a TabTabGroup instance by the reference name of a TabGrp
   * @param tabGrpReferenceName The reference name of a tab group
   * @return The TabTabGroup instance that corresponds to the given TabGrp.referenceName
   * @throws KeyNotFoundException if no TabTabGroup could be found that is related to the given tab group
   */
  public TabTabGroup loadByTabGrpReferenceName(String tabGrpReferenceName) throws KeyNotFoundException;
  
  /**
   * Retrieves a TabTabGroup instance by the reference name of a Tab
   * @param tabReferenceName The reference name of a tab
   * @return The TabTabGroup instance that corresponds to the given Tab.referenceName
   * @throws KeyNotFoundException If no TabTabGroup could be found for the given tab.
   * @throws PersistenceRuntimeException On error
   */
  public TabTabGroup loadByTabReferenceName(String tabReferenceName) throws KeyNotFoundException, PersistenceRuntimeException;
  
  /**
   * Retrieves an {@link List} of all {@link TabTabGroup} objects that are related to the tab
   * with an id of tabId
   * @param tabId the id of the tab that contains the data to be loaded
   * @return an {@link List} of all {@link TabTabGroup} objects that are related to the tab
   * with an id of tabId
   */
  public List<TabTabGroup> loadTabTabGroupsByTabId(Id tabId);
  
  /**
   * Allows modification to existing TabGroups with respect to the way they are related to tab groups
   * @param tabGroupId The id of the TabGroup to modify
   * @param enabledTabGroupReferenceNames The list of enabled reference names that this this tab group is enabled on
   * @throws PersistenceException On error
   */
  @Transaction
  public void modifyTabMembership(Id tabGroupId, List<String> enabledTabGroupReferenceNames) throws PersistenceException;
  
  /**
   * Removes a tab from the tab group. This is done by looking up the tab_tab_group that contains 
   * the given tabId and tabGroupId and deleting it.
   * @param tabId
   * @param tabGroupId
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void removeTabFromGroup(Id tabId, Id tabGroupId) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Retrieves the current TabTabGroup of the given tab group for the given user.
   * @param tabGroupReferenceName the reference name of the tab group
   * @param currentUser the id of the current user
   * @param bLoadIfMissing whether to load the TabTabGroup if it is missing
   * @return the current TabTabGroup
   * @throws PersistenceException On error
   */
  public TabTabGroup getCurrentTabTabGroup(String tabGroupReferenceName, Id currentUser, boolean bLoadIfMissing) throws PersistenceException; 
}
