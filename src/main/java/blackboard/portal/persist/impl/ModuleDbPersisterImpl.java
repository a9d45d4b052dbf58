/*
 * Saves modules through ModuleDbMap.MAP with the base doPersist and deletes them by id with a
 * DeleteQuery on the same map. The two methods without a connection forward to their overloads
 * with null.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.Module;
import blackboard.portal.persist.ModuleDbPersister;

import java.sql.Connection;

/**
 * Implementation of ModuleDbPersister over ModuleDbMap.
 */
public class ModuleDbPersisterImpl extends NewBaseDbPersister<Module> implements ModuleDbPersister
{
  public void persist(Module target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(Module target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(ModuleDbMap.MAP, target, con);
  }

  public void deleteById(Id id) throws PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con) throws PersistenceException
  {
    DeleteQuery query = new DeleteQuery(ModuleDbMap.MAP);
    // Filters only on id, so this query targets the one module's row in the module table; rows in
    // other tables that hold a module_pk1 are outside it.
    query.getCriteria().add(query.getCriteria().equal("id", id));
    super.runQuery(query, con);
  }
}
