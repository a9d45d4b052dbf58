package blackboard.platform.navigation.tab;

import blackboard.data.ValidationException;
import blackboard.data.navigation.Tab;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

import java.util.List;

/**
 * The TabManager interface provides methods for manipulating Tab data.
 */
public interface TabManager
{
  /**
   * Loads all Tabs that are persisted to the database.
   * @return A list of Tab data objects.
   * @throws PersistenceRuntimeException In the event a DataAccessException is encountered.
   */
  public List<Tab> loadAll() throws PersistenceRuntimeException;
   
  /**
   * Loads all Tabs that are persisted to the database and that are associated with the specified scope.
   * @param scope The scope on which to base the returned Tabs.
   * @return A list of Tab data objects.
   * @throws PersistenceRuntimeException In the event a DataAccessException is encountered.
   */
  public List<Tab> loadAllByScope(Tab.Scope scope) throws PersistenceRuntimeException;
   
  /**
   * Loads a Tab from the database that has the specified ID.
   * @param tabId The Tab id on which to base the query.
   * @return A Tab data object.
   * @throws PersistenceRuntimeException In the event a DataAccessException is encountered.
   * @throws KeyNotFoundException In the event a Tab with the specified ID cannot be found.
   */
  public Tab loadById(Id tabId) throws PersistenceRuntimeException, KeyNotFoundException;
  
  /**
   * Loads a list of tabs based on the courseId and scope.  
   * @param courseId the Id of the Course
   * @param scope Of the Tab to retrieve.
   * @return Returns a List of Tab objects based on the courseId and Scope.
   * @throws KeyNotFoundException 
   * @throws PersistenceRuntimeException
   */
  public List<Tab> loadByCourseIdAndScope(Id courseId, Tab.Scope scope) throws PersistenceRuntimeException, KeyNotFoundException;
  
  
  /**
   * Loads a Tab from the database that has the specified NavigationItemHandle
   * @param navigationItemHandle The NavigationItemHandle to which the Tab data is related.  In this context, the NavigationItemHandle is a layout module[id]-properties combination.
   * @return A Tab data object.
   * @throws KeyNotFoundException In the event a Tab with the specified NavigationItemHandle cannot be found.
   * @throws PersistenceException In the event a DataAccessException is encountered.
   */
  public Tab loadByNavigationItem(String navigationItemHandle) throws KeyNotFoundException, PersistenceException;
    
  /**
   * Load list of tabs based on the user's roles and the permission role of the tab.
   * @param userId the primary key of the user whose tabs we want to retrieve
   * @return a list of Tab data objects in the ordinal position of their corresponding tabs.
   * @throws PersistenceException On error
   */
  public List<Tab> loadAllForUser(Id userId) throws PersistenceException;
  
  /**
   * Loads a list of tabs based on the user's roles and the permission role of the tab.
   * @param userId the primary key of the user whose tabs we want to retrieve
   * @return a list of Tab data objects in the ordinal position of their corresponding tabs.
   */
  public List<Tab> loadAvailableTabsForUser(Id userId);
  
  /**
   * Filters a list of tabs. The permission role of the tab is checked using the user's 
   * session roles, if the user doesn't have permission to see the tab it is removed from the list.
   * @param tabIds The list of tabs to be checked.
   * @return a list of Tab data objects in the ordinal position of their corresponding tabs.
   */
  public List<Tab> getAvailableTabs(List<Tab> tabIds) throws PersistenceRuntimeException, KeyNotFoundException, PersistenceException;
  
  /**
   * Retrieves a single Tab by the Id of a TabTabGroup
   * @param tabTabGrpId The Id of a TabTabGrp
   * @return The single tab instance that corresponds to the given tabTabGrp
   * @throws KeyNotFoundException The tab could not be found
   * @throws PersistenceRuntimeException On error
   */
  public Tab loadByTabTabGroupId(Id tabTabGrpId) throws KeyNotFoundException, PersistenceRuntimeException;
  
  /**
   * Retrieves all Tabs by the Id of a TabTabGroup
   * @param tabTabGrpId The Id of a TabTabGrp
   * @return The list of tabs that correspond to the given tabTabGrp
   * @throws KeyNotFoundException The tab could not be found
   * @throws PersistenceRuntimeException On error
   */
  public List<Tab> loadAllByTabTabGroupId(Id tabTabGrpId) throws KeyNotFoundException, PersistenceRuntimeException;
  
  /**
   * Same thing as loadAll except withouth interacting with the tab_tab_grp table.  If the tab is associated with
   * any tabGroups, then it will not be returned if the current context does not match one of the tabgroups the 
   * tab is associated with.
   * @param tabTabGrpId The TabTabGroup id that we want to check
   * @return List of all tabs that match the given tabTabGrpId and are available to the current context.
   * @throws KeyNotFoundException If the tabTabGroup could not be found
   * @throws PersistenceRuntimeException On error
   */
  public List<Tab> loadAllAvailableByTabTabGroupId(Id tabTabGrpId) throws KeyNotFoundException, PersistenceRuntimeException;
    
  /**
   * Same thing as loadAll except withouth interacting with the tab_tab_grp table.  If the tab is associated with
   * any tabGroups, then it will not be returned if the current context does not match one of the tabgroups the 
   * tab is associated with. 
   * @param tabGroupId The tab group that we want to limit our returned tabs to
   * @return List of all tabs that match the given tabGroupId available to the current context
   * @throws KeyNotFoundException If the tabGroup could not be found
   * @throws PersistenceRuntimeException On error
   */
  public List<Tab> loadAllAvailableByTabGroupId(Id tabGroupId) throws KeyNotFoundException, PersistenceRuntimeException;
  
  /**
   * Same thing as List<Tab> loadAllAvailableByTabGroupId(Id tabGroupId) but also checks the tab level role against the role in the session to ensure that it is possible
   * for the current role in the session to utilize this tab. 
   * @param tabGroupId
   * @param customizedRoleId
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceRuntimeException
   */
  public List<Tab> loadAllAvailableByTabGroupIdAndRoleId(Id tabGroupId, Id customizedRoleId) throws KeyNotFoundException, PersistenceRuntimeException;

  
  /**
   * Persists a Tab to the database using the Default repository. No check for role / group
   * @param tab the tab to create
   * @throws PersistenceRuntimeException On error
   */
  public void createTab(Tab tab) throws PersistenceRuntimeException;
  
  /**
   * Updates a Tab by allowing for updates to itself plus updates to its TabTabGrpAssn objects.
   * If a TabTabGrpAssn has a cid that is no longer available for this tab then remove that corresponding TabTabGrpAssn.
   * @param tab The tab to update
   * 
   * @throws PersistenceRuntimeException On error
   */
  @Transaction
  public void updateTab(Tab tab) throws PersistenceRuntimeException;
  
  /**
   * Updates a moduleTab by allowing for updates to itself plus updates to its TabTabGrpAssn objects.
   * If a TabTabGrpAssn has a cid that is no longer available for this tab then remove that corresponding TabTabGrpAssn.
   * @param tab The tab to update
   * @param moduleExists Indicates whether or not the module accessible by the tab still exists
   * @param moduleUserEnabled Indicates whether or not the module is enabled from the user's perspective
   * @param moduleProvisioning Indicates whether or not the module has been provisioned
   * @throws PersistenceRuntimeException On error
   * @throws KeyNotFoundException The tab does not exist
   * @throws PersistenceException On error
   * @throws ValidationException If update causes backward inconsistencies in the application
   */
  @Transaction
  public void updateModuleTab(Tab tab, boolean moduleExists, boolean moduleUserEnabled, int moduleProvisioning) throws PersistenceRuntimeException,
  KeyNotFoundException,
  PersistenceException,
  ValidationException;
  
  /**
   * Persists the default module layout configuration of a tab to the database.
   * @param layoutBean the default layout configuration information
   * @throws KeyNotFoundException if tab does not exist
   * @throws PersistenceException on error
   * @throws ValidationException if there's an error updating the application
   */
  @Transaction
  public void updateDefaultLayout(ModuleTabDefaultLayoutBean layoutBean) throws KeyNotFoundException, PersistenceException, ValidationException;
  
  /**
   * Changes the position of the given tab corresponds to. 
   * @param tabId The Id primary key of the tab to set the position of
   * @param newPosition The position that the tab will be set to
   * @throws KeyNotFoundException If the tab cannot be found for the given Id
   * @throws PersistenceException On error
   */
  public void repositionTab(Id tabId, int newPosition) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Deletes a Tab from the database that has the specified ID.
   * @param tabId The ID property on which to base the delete of the Tab data object.
   * @throws PersistenceRuntimeException In the event a DataAccessException is encountered.
   */
  public void deleteById(Id tabId) throws PersistenceRuntimeException;
  
  /**
   * Deletes a Tab from the database that has the specified NavigationItemHandle.
   * @param navigationItemHandle The NavigationItemHandle property on which to base the delete of the Tab data object.  In this context, the NavigationItemHandle is a layout module[id]-properties combination.
   * @throws PersistenceRuntimeException In the event a DataAccessException is encountered.
   */
  public void deleteByNavigationItemHandle(String navigationItemHandle) throws PersistenceRuntimeException;
  
  /**
   * Loads a Tab from the database that has the specified tabType.
   * @param tabType The tab Type on which to base the query.
   * @return A Tab data object.
   * @throws KeyNotFoundException In the event a Tab with the specified tab type cannot be found.
   * @throws PersistenceException In the event a DataAccessException is encountered.
   */
  public Tab loadByTabType(String tabType) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads a Tab from the database that has the specified tocId.
   * @param tocId The tab tocId on which to base the query.
   * @return A Tab data object.
   * @throws KeyNotFoundException In the event a Tab with the specified tocId cannot be found.
   * @throws PersistenceException In the event a DataAccessException is encountered.
   */
  public Tab loadByTocId(Id tocId) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads a Tab from the database that has the specified contentId.
   * @param contentId The tab contentId on which to base the query.
   * @return A Tab data object.
   * @throws KeyNotFoundException In the event a Tab with the specified contentId cannot be found.
   * @throws PersistenceException In the event a DataAccessException is encountered.
   */
  public Tab loadByContentId(Id contentId) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Simply looks at the given tab to check if it is in the active set of tab groups
   * @param tabId
   * @param currentUserId
   * @return The tabgroupId as a string representing the tab group that this tab is associated with if it exists and is 
   * one of the enabled tab groups
   * @throws PersistenceRuntimeException
   * @throws PersistenceException 
   */
  public String getTabTabGroupIdStr(Id tabId, Id currentUserId) throws PersistenceRuntimeException, PersistenceException;
}
