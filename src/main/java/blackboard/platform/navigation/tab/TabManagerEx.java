package blackboard.platform.navigation.tab;

import blackboard.data.ValidationException;
import blackboard.data.navigation.Tab;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;

import java.util.List;

/**
 * Extended interface for TabManager whose update methods also
 * accept lists of role ids.
 */
public interface TabManagerEx extends TabManager
{
  /**
   * Updates a Tab by allowing for updates to itself plus updates to its TabTabGrpAssn objects.
   * If a TabTabGrpAssn has a cid that is no longer available for this tab then remove that corresponding TabTabGrpAssn.
   * 
   * @param tab The tab to update
   * @param availableCourseRoleIds The list of course client roleIds whose users should be able to see this tab
   * @param availableOrgRoleIds The list of org client roleIds whose users should be able to see this tab
   * @throws PersistenceException On error
   * @throws InstitutionalHierarchyException On error
   */
  @Transaction
  public void updateTab(Tab tab, List<Id> availableCourseRoleIds, List<Id> availableOrgRoleIds) 
          throws PersistenceException, InstitutionalHierarchyException;
  
  /**
   * Updates a moduleTab by allowing for updates to itself plus updates to its TabTabGrpAssn objects.
   * If a TabTabGrpAssn has a cid that is no longer available for this tab then remove that corresponding TabTabGrpAssn.
   * 
   * @param tab The tab to update
   * @param moduleExists Indicates whether or not the module accessible by the tab still exists
   * @param moduleUserEnabled Indicates whether or not the module is enabled from the user's perspective
   * @param moduleProvisioning Indicates whether or not the module has been provisioned
   * @param availableCourseRoleIds The list of course client roleIds whose users should be able to see this tab
   * @param availableOrgRoleIds The list of org client roleIds whose users should be able to see this tab
   * @throws PersistenceRuntimeException On error
   */
  @Transaction
  public void updateModuleTab(Tab tab, boolean moduleExists, boolean moduleUserEnabled, int moduleProvisioning, 
                              List<Id> availableCourseRoleIds, List<Id> availableOrgRoleIds) throws PersistenceRuntimeException,
                              KeyNotFoundException, PersistenceException, ValidationException, InstitutionalHierarchyException;
  
}
