/*
 * Saves, deletes and repositions palette items through the palette item map. Save and delete have
 * overloads that take the caller's Connection, while repositioning always passes null.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.PaletteItem;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.GenericUpdateQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.navigation.PaletteItemDbPersister;
import blackboard.platform.query.Criteria;

import java.sql.Connection;

public class PaletteItemDbPersisterImpl extends NewBaseDbPersister<PaletteItem> implements PaletteItemDbPersister
{
  @Override
  public void persist(PaletteItem obj) throws ValidationException, PersistenceException
  {
    persist(obj, null);
  }

  @Override
  public void persist(PaletteItem obj, Connection con) throws ValidationException, PersistenceException
  {
    doPersist(PaletteItemDbMap.MAP, obj, con);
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
    DeleteProcedureQuery query = new DeleteProcedureQuery(PaletteItemDbMap.MAP);
    query.addParameter("id", id);
    runQuery(query, con);
  }

  @Override
  public void repositionPaletteItem(Id itemId, int position) throws PersistenceException
  {
    // Writes only the Position column of the one row whose id matches. Other palette items are not
    // renumbered, so the caller must keep positions distinct.
    GenericUpdateQuery query = new GenericUpdateQuery(PaletteItemDbMap.MAP);
    query.set("Position", position);
    Criteria criteria = query.getCriteria();
    criteria.add(criteria.createBuilder().equal("id", itemId));
    runQuery(query, null);
  }
}
