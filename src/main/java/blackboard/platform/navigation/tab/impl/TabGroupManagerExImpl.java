/*
 * Extends the tab group manager so that saving a tab group also updates its links to institutional
 * hierarchy nodes. The constructor gets a node association manager from the factory and keeps it.
 * The extended save first runs the inherited save, then passes the group's id and both node lists
 * to that manager.
 */
package blackboard.platform.navigation.tab.impl;

import blackboard.data.navigation.TabGroup;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.NodeAssociationManagerEx;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.institutionalhierarchy.service.ObjectType;
import blackboard.platform.navigation.tab.TabGroupManagerEx;

import java.util.List;

/**
 * Implementation of blackboard.platform.navigation.tab.TabGroupManagerEx.
 */
public class TabGroupManagerExImpl extends TabGroupManagerImpl implements
    TabGroupManagerEx
{
  /**
   * NodeAssociationManager
   */
  private NodeAssociationManagerEx _assocManager;

  /**
   * Default constructor
   */
  public TabGroupManagerExImpl()
  {
    _assocManager = NodeManagerExFactory
        .getAssociationManagerEx();
  }

  /**
   * @see blackboard.platform.navigation.tab.TabGroupManagerEx#save(blackboard.data.navigation.TabGroup,
   *      java.util.List, java.util.List, java.util.List, java.util.List,
   *      java.util.List)
   */
  @Override
  public void save(TabGroup tabgroup, List<String> selectedTabIdList,
      List<String> unselectedTabIdList, List<String> rolesIdList,
      List<Id> nodesToDelete, List<Id> nodesToAdd) throws PersistenceException,
    InstitutionalHierarchyException
  {
    // Runs before the association update, so a failed entitlement check or persist throws before
    // any node association is changed.
    save(tabgroup, selectedTabIdList, unselectedTabIdList, rolesIdList);

    // The group's id is tagged as ObjectType.TabGroup, and the delete and add lists are passed
    // through unchanged.
    _assocManager.updateAssociations(tabgroup.getId(), ObjectType.TabGroup,
        nodesToDelete, nodesToAdd);
  }
}
