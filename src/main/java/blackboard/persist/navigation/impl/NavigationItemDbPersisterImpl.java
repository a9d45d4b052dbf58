/*
 * Saves and deletes navigation items through the navigation item map, with overloads that take the
 * caller's Connection; the overloads without one pass null.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.navigation.NavigationItemDbPersister;

import java.sql.Connection;

public class NavigationItemDbPersisterImpl extends NewBaseDbPersister<NavigationItem> implements NavigationItemDbPersister
{
  @Override
  public void persist(NavigationItem obj) throws ValidationException, PersistenceException
  {
    persist(obj, null);
  }

  @Override
  public void persist(NavigationItem obj, Connection con) throws ValidationException, PersistenceException
  {
    // doPersist receives the map, so NavigationItemDbMap decides which columns are written.
    doPersist(NavigationItemDbMap.MAP, obj, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Deletes through the map's delete procedure, with the id as its only parameter.
    DeleteProcedureQuery query = new DeleteProcedureQuery(NavigationItemDbMap.MAP);
    query.addParameter("id", id);
    runQuery(query, con);
  }
}
