/*
 * Saves and deletes module-to-module-group links. Saving goes through the base persister's
 * doPersist with ModuleModuleGroupDbMap. Each delete builds a DeleteQuery with one equality
 * criterion and runs it through runQuery. As in the loader, every method without a connection
 * forwards to its overload with null.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.ModuleModuleGroup;
import blackboard.portal.persist.ModuleModuleGroupDbPersister;

import java.sql.Connection;

/**
 * Implementation of ModuleModuleGroupDbPersister over ModuleModuleGroupDbMap.
 */
public class ModuleModuleGroupDbPersisterImpl extends NewBaseDbPersister<ModuleModuleGroup> implements ModuleModuleGroupDbPersister
{
  public void persist(ModuleModuleGroup target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(ModuleModuleGroup target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(ModuleModuleGroupDbMap.MAP, target, con);
  }

  public void deleteById(Id id) throws PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con) throws PersistenceException
  {
    DeleteQuery query = new DeleteQuery(ModuleModuleGroupDbMap.MAP);
    // Matches one link by its own id.
    query.getCriteria().add(query.getCriteria().equal("id", id));
    super.runQuery(query, con);
  }

  public void deleteByModuleId(Id moduleId) throws PersistenceException
  {
    deleteByModuleId(moduleId, null);
  }

  public void deleteByModuleId(Id moduleId, Connection con) throws PersistenceException
  {
    DeleteQuery query = new DeleteQuery(ModuleModuleGroupDbMap.MAP);
    // Matches on the module key, so all links of the module are removed at once, whatever their
    // group; this query targets only the link map, not the module itself.
    query.getCriteria().add(query.getCriteria().equal("ModuleId", moduleId));
    super.runQuery(query, con);
  }
}
