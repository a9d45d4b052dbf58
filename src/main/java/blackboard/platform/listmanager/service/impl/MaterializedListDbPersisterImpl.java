/*
 * Saves and deletes materialized lists on a connection the caller supplies. persist and deleteById
 * go through the materialized list map. deleteOrphans instead runs one plain SQL delete over the
 * whole table.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.platform.listmanager.MaterializedList;
import blackboard.platform.listmanager.service.MaterializedListDbPersister;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MaterializedListDbPersisterImpl extends NewBaseDbPersister<MaterializedList> implements MaterializedListDbPersister
{
  public MaterializedListDbPersisterImpl()
  {
    super(false);
  }

  /** Lists that no list definition owns any more, and that no deployment uses. */
  private static final String DELETE_ORPHANS = "DELETE FROM materialized_list WHERE list_definition_pk1 IS NULL"
      + " AND pk1 NOT IN (SELECT materialized_list_pk1 FROM deployment_mat_list)";

  public void persist(MaterializedList list, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(MaterializedListMappingFactory.getMap(), list, con);
  }

  public void deleteById(Id id, Connection con) throws PersistenceException
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(MaterializedListMappingFactory.getMap());
    query.addWhere("id", id);
    super.runQuery(query, con);
  }

  public void deleteOrphans(Connection con) throws PersistenceException
  {
    // Try-with-resources closes the statement even when the update throws.
    try (PreparedStatement stmt = con.prepareStatement(DELETE_ORPHANS))
    {
      // The count of deleted rows is ignored. A list with no owning definition is still kept while
      // deployment_mat_list refers to it.
      stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      // Wrapping the SQLException means callers only have to handle PersistenceException, as with
      // the other methods.
      throw new PersistenceException(e);
    }
  }
}
