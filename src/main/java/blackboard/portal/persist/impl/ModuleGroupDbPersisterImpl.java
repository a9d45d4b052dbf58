/*
 * Saves module groups with the base doPersist over ModuleGroupDbMap.MAP and deletes them by id
 * with a DeleteQuery on that map; methods without a connection forward to their overloads with
 * null.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.persist.ModuleGroupDbPersister;

import java.sql.Connection;

/**
 * Implementation of ModuleGroupDbPersister over ModuleGroupDbMap.
 */
public class ModuleGroupDbPersisterImpl extends NewBaseDbPersister<ModuleGroup> implements ModuleGroupDbPersister
{
  public void persist(ModuleGroup target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(ModuleGroup target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(ModuleGroupDbMap.MAP, target, con);
  }

  public void deleteById(Id id) throws PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con) throws PersistenceException
  {
    DeleteQuery query = new DeleteQuery(ModuleGroupDbMap.MAP);
    // This query names only the module_group map, so rows in other tables that point at the group
    // are outside it.
    query.getCriteria().add(query.getCriteria().equal("id", id));
    super.runQuery(query, con);
  }
}
