/*
 * Reads Field records through NewBaseDbLoader. Each lookup builds a SimpleSelectQuery over
 * FieldDbMap.MAP with one equality condition; loadObject then returns a single record and loadList
 * returns every match. The methods without a connection delegate with a null connection.
 */
package blackboard.platform.forms.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.forms.Field;
import blackboard.platform.forms.service.FieldDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Implementation of FieldDbLoader over FieldDbMap.
 */
public class FieldDbLoaderImpl extends NewBaseDbLoader<Field> implements FieldDbLoader
{
  public Field loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Delegating with null rather than a connection keeps a single query path for both overloads.
    return loadById(id, null);
  }

  public Field loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(FieldDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  public List<Field> loadByStepId(Id stepId) throws PersistenceException
  {
    return loadByStepId(stepId, null);
  }

  public List<Field> loadByStepId(Id stepId, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(FieldDbMap.MAP);
    // Filters on the StepId property, so the list holds every field of that step; this query sets
    // no ordering.
    query.addWhere("StepId", stepId);
    return super.loadList(query, con);
  }
}
