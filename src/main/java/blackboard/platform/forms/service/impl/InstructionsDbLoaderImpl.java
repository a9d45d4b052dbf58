/*
 * Reads Instructions records through NewBaseDbLoader. Each lookup builds a SimpleSelectQuery over
 * InstructionsDbMap.MAP with a single equality condition; loadObject returns one record for an id
 * lookup, and loadList returns every match for a step. The overloads without a connection pass
 * null to the connection-taking forms.
 */
package blackboard.platform.forms.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.forms.Instructions;
import blackboard.platform.forms.service.InstructionsDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Implementation of InstructionsDbLoader over InstructionsDbMap.
 */
public class InstructionsDbLoaderImpl extends NewBaseDbLoader<Instructions> implements InstructionsDbLoader
{
  public Instructions loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Passing null instead of a connection lets both overloads share one query path.
    return loadById(id, null);
  }

  public Instructions loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(InstructionsDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  public List<Instructions> loadByStepId(Id stepId) throws PersistenceException
  {
    return loadByStepId(stepId, null);
  }

  public List<Instructions> loadByStepId(Id stepId, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(InstructionsDbMap.MAP);
    // Matches on the StepId property, so the result holds every instructions record of the step,
    // in no order set by this query.
    query.addWhere("StepId", stepId);
    return super.loadList(query, con);
  }
}
