/*
 * Extends the tab manager so that updating a plain tab or a module tab also updates the tab's
 * links to institutional hierarchy nodes. The constructor gets a node association manager from the
 * factory and keeps it in a field. Each of the two overloads first calls the inherited update with
 * the same tab and settings. It then passes the tab's id, ObjectType.Tab and the delete and add
 * lists to that manager.
 */
package blackboard.platform.navigation.tab.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.NodeAssociationManagerEx;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.institutionalhierarchy.service.ObjectType;
import blackboard.platform.navigation.tab.TabManagerEx;

import java.util.List;

/**
 * An extended implementation of TabManager with additional methods.
 */
public class TabManagerExImpl extends TabManagerImpl implements TabManagerEx
{

  /**
   * NodeAssociationManager
   */
  private NodeAssociationManagerEx _assocManager;

  /**
   * Default constructor
   */
  public TabManagerExImpl()
  {
    // Fetched once per instance and shared by both update overloads.
    _assocManager = NodeManagerExFactory
        .getAssociationManagerEx();
  }

  
  /**
   * @see blackboard.platform.navigation.tab.TabManagerEx#updateTab(blackboard.data.navigation.Tab,
   *      java.util.List, java.util.List)
   */
  @Override
  public void updateTab(Tab tab, List<Id> nodesToDelete, List<Id> nodesToAdd)
      throws PersistenceException, InstitutionalHierarchyException
  {
    // The inherited update runs first, so if it throws, the node associations are left as they
    // were.
    updateTab(tab);

    _assocManager.updateAssociations(tab.getId(), ObjectType.Tab, nodesToDelete,
        nodesToAdd);
  }

  /**
   * @see blackboard.platform.navigation.tab.TabManagerEx#updateModuleTab(blackboard.data.navigation.Tab,
   *      boolean, boolean, int, java.util.List, java.util.List)
   */
  @Override
  public void updateModuleTab(Tab tab, boolean isCustomizable, boolean isModify,
      int numColumns, List<Id> nodesToDelete, List<Id> nodesToAdd)
      throws PersistenceRuntimeException, KeyNotFoundException,
      PersistenceException, ValidationException,
      InstitutionalHierarchyException
  {
    // The customizable flag, modify flag and column count go to the inherited update unchanged,
    // before any association change.
    updateModuleTab(tab, isCustomizable, isModify, numColumns);

    // Module tabs use the same ObjectType.Tab tag as plain tabs, so both overloads update
    // associations in the same way.
    _assocManager.updateAssociations(tab.getId(), ObjectType.Tab, nodesToDelete,
        nodesToAdd);

  }
}
