/*
 * Saves and deletes module types through ModuleTypeDbMap: persist hands the object to the base
 * persister's doPersist, and deleteById runs a DeleteQuery keyed on id. The one-argument forms
 * forward to the Connection overloads with null.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.ModuleType;
import blackboard.portal.persist.ModuleTypeDbPersister;

import java.sql.Connection;

/**
 * Implementation of ModuleTypeDbPersister over ModuleTypeDbMap.
 */
public class ModuleTypeDbPersisterImpl extends NewBaseDbPersister<ModuleType> implements ModuleTypeDbPersister
{
  public void persist(ModuleType target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(ModuleType target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(ModuleTypeDbMap.MAP, target, con);
  }

  public void deleteById(Id id) throws PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con) throws PersistenceException
  {
    DeleteQuery query = new DeleteQuery(ModuleTypeDbMap.MAP);
    // The criterion is built by the query's own criteria object and added back to it, so the
    // delete is limited to the row with this id.
    query.getCriteria().add(query.getCriteria().equal("id", id));
    super.runQuery(query, con);
  }
}
