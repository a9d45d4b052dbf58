/*
 * Saves and deletes availability criteria rows through AvailabilityCriteriaDbMap. The overloads
 * without a Connection delegate with null, so all four methods share the same two calls, doPersist
 * and runQuery, on one map.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.content.avlrule.AvailabilityCriteriaDbPersister;

import java.sql.Connection;

public class AvailabilityCriteriaDbPersisterImpl extends NewBaseDbPersister<AvailabilityCriteria> implements AvailabilityCriteriaDbPersister
{
  @Override
  public void persist(AvailabilityCriteria obj) throws ValidationException, PersistenceException
  {
    persist(obj, null);
  }

  @Override
  public void persist(AvailabilityCriteria obj, Connection con) throws ValidationException, PersistenceException
  {
    // doPersist receives the map and the criteria together; the map defines which columns of the
    // criteria are written.
    doPersist(AvailabilityCriteriaDbMap.MAP, obj, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Deletes only the criteria row, keyed on its own id; the ACL user, group and role rows that
    // point to it through avl_crit_pk1 are deleted separately through their own persisters.
    DeleteProcedureQuery query = new DeleteProcedureQuery(AvailabilityCriteriaDbMap.MAP);
    query.addParameter("id", id);
    runQuery(query, con);
  }
}
