/*
 * Reads Step records through NewBaseDbLoader. Each lookup builds a SimpleSelectQuery over
 * StepDbMap.MAP with one equality condition; loadObject returns the single step for an id, and
 * loadList returns all steps for a form. The overloads without a connection pass null to the
 * connection-taking forms.
 */
package blackboard.platform.forms.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.forms.Step;
import blackboard.platform.forms.service.StepDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Implementation of StepDbLoader over StepDbMap.
 */
public class StepDbLoaderImpl extends NewBaseDbLoader<Step> implements StepDbLoader
{
  public Step loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Passing null instead of a connection lets both overloads share one query path.
    return loadById(id, null);
  }

  public Step loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(StepDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  public List<Step> loadByFormId(Id formId) throws PersistenceException
  {
    return loadByFormId(formId, null);
  }

  public List<Step> loadByFormId(Id formId, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(StepDbMap.MAP);
    // Matches on the FormId property, so every step of the form is returned, in no order set by
    // this query.
    query.addWhere("FormId", formId);
    return super.loadList(query, con);
  }
}
