/*
 * Saves and deletes availability rule rows through AvailabilityRuleDbMap, implementing
 * AvailabilityRuleDbPersister. The overloads without a Connection pass null to the forms that take
 * one, so persist always ends in doPersist and deleteById always ends in runQuery.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.content.avlrule.AvailabilityRuleDbPersister;

import java.sql.Connection;

public class AvailabilityRuleDbPersisterImpl extends NewBaseDbPersister<AvailabilityRule> implements AvailabilityRuleDbPersister
{
  @Override
  public void persist(AvailabilityRule obj) throws ValidationException, PersistenceException
  {
    persist(obj, null);
  }

  @Override
  public void persist(AvailabilityRule obj, Connection con) throws ValidationException, PersistenceException
  {
    // The map supplies the rule's table and columns for doPersist.
    doPersist(AvailabilityRuleDbMap.MAP, obj, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The delete procedure is given only the rule's id; rows of its criteria are deleted through
    // their own persister.
    DeleteProcedureQuery query = new DeleteProcedureQuery(AvailabilityRuleDbMap.MAP);
    query.addParameter("id", id);
    runQuery(query, con);
  }
}
