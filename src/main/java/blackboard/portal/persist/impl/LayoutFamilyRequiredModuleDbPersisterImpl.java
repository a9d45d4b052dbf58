/*
 * Saves and removes required-module links over LayoutFamilyRequiredModuleDbMap.MAP. Saves go
 * through doPersist, and removal is by the module and family pair rather than by id. Methods
 * without a Connection forward to their overloads with null.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.LayoutFamilyRequiredModule;
import blackboard.portal.persist.LayoutFamilyRequiredModuleDbPersister;

import java.sql.Connection;

/**
 * Implementation of LayoutFamilyRequiredModuleDbPersister over LayoutFamilyRequiredModuleDbMap.
 */
public class LayoutFamilyRequiredModuleDbPersisterImpl extends NewBaseDbPersister<LayoutFamilyRequiredModule> implements LayoutFamilyRequiredModuleDbPersister
{
  public void persist(LayoutFamilyRequiredModule target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(LayoutFamilyRequiredModule target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(LayoutFamilyRequiredModuleDbMap.MAP, target, con);
  }

  public void deleteByModuleIdAndLayoutFamilyId(Id moduleId, Id layoutFamilyId) throws PersistenceException
  {
    deleteByModuleIdAndLayoutFamilyId(moduleId, layoutFamilyId, null);
  }

  public void deleteByModuleIdAndLayoutFamilyId(Id moduleId, Id layoutFamilyId, Connection con) throws PersistenceException
  {
    // Both criteria go on the same DeleteQuery, narrowing the delete to the module and the family
    // together. For example, removing module M from family F targets only the M and F row and does
    // not touch M's links to other families.
    DeleteQuery query = new DeleteQuery(LayoutFamilyRequiredModuleDbMap.MAP);
    query.getCriteria().add(query.getCriteria().equal("ModuleId", moduleId));
    query.getCriteria().add(query.getCriteria().equal("LayoutFamilyId", layoutFamilyId));
    super.runQuery(query, con);
  }
}
