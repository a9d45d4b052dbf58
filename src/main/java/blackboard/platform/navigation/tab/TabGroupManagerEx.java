package blackboard.platform.navigation.tab;

import blackboard.data.navigation.TabGroup;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;

import java.util.List;

/**
 * Extended interface for TabGroupManager.  This interface
 * includes a variant of TabGroupManager.save(...)
 * which accepts id lists, in addition to string lists.
 */
public interface TabGroupManagerEx extends TabGroupManager
{
  /**
   * Persists a TabGroup to db and update its tabs.
   * In addition to the name lists, lists of the corresponding ids are passed in.
   * 
   * @param tabGroup the tab group object to save
   * @param enabledTabGroupReferenceNames the list of enabled tab group references that this tab should show up in.
   * @param enabledCourseRoleNames the list of enabled course role names
   * @param enabledOrgRoleNames the list of enabled org role names
   * @param availableCourseIds a list of Ids that correspond to the available course role names
   * @param availableOrgIds a list of Ids that correspond to the available org role names
   * @throws PersistenceException When an error occurs.
   */
  @Transaction
   public void save(TabGroup tabGroup, List<String> enabledTabGroupReferenceNames,
                    List<String> enabledCourseRoleNames, List<String> enabledOrgRoleNames, 
                    List<Id> availableCourseIds, List<Id> availableOrgIds)  throws PersistenceException,
                    InstitutionalHierarchyException;
    
}
