/*
 * Saves steps by passing StepDbMap.MAP and the step to NewBaseDbPersister.doPersist. Deletes them
 * by running a DeleteQuery whose only criterion is id equal to the given id. Each method without a
 * connection calls its two-argument form with null.
 */
package blackboard.platform.forms.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.forms.Step;
import blackboard.platform.forms.service.StepDbPersister;

import java.sql.Connection;

/**
 * Implementation of StepDbPersister over StepDbMap.
 */
public class StepDbPersisterImpl extends NewBaseDbPersister<Step> implements StepDbPersister
{
  public void persist(Step target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(Step target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(StepDbMap.MAP, target, con);
  }

  public void deleteById(Id id) throws PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con) throws PersistenceException
  {
    DeleteQuery query = new DeleteQuery(StepDbMap.MAP);
    // The equality criterion is built from, and added to, this query's own criteria, so the delete
    // is limited to rows whose id matches.
    query.getCriteria().add(query.getCriteria().equal("id", id));
    super.runQuery(query, con);
  }
}
