/*
 * Saves and deletes navigation applications through the navigation application map. The overloads
 * without a Connection pass null to the overloads that take one, so both paths run the same code.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.navigation.NavigationApplicationDbPersister;

import java.sql.Connection;

public class NavigationApplicationDbPersisterImpl extends NewBaseDbPersister<NavigationApplication> implements NavigationApplicationDbPersister
{
  @Override
  public void persist(NavigationApplication obj) throws ValidationException, PersistenceException
  {
    persist(obj, null);
  }

  @Override
  public void persist(NavigationApplication obj, Connection con) throws ValidationException, PersistenceException
  {
    doPersist(NavigationApplicationDbMap.MAP, obj, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Deletion uses the map's delete procedure with the id as its only parameter, not a
    // criteria-built DELETE.
    DeleteProcedureQuery query = new DeleteProcedureQuery(NavigationApplicationDbMap.MAP);
    query.addParameter("id", id);
    runQuery(query, con);
  }
}
