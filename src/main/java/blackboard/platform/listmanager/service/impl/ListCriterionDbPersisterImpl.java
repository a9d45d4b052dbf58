/*
 * Saves criteria through the persistence base class with the ListCriterionMappingFactory map. It
 * deletes them one at a time or by list definition, all on the caller's connection.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.platform.listmanager.ListCriterion;
import blackboard.platform.listmanager.service.CriterionValueDbPersister;
import blackboard.platform.listmanager.service.ListCriterionDbLoader;
import blackboard.platform.listmanager.service.ListCriterionDbPersister;

import java.sql.Connection;

/**
 * Saves criteria; deleting a criterion deletes its values first.
 */
public class ListCriterionDbPersisterImpl extends NewBaseDbPersister<ListCriterion> implements ListCriterionDbPersister
{
  public ListCriterionDbPersisterImpl()
  {
    super(false);
  }

  public void persist(ListCriterion criterion, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(ListCriterionMappingFactory.getMap(), criterion, con);
  }

  public void deleteById(Id id, Connection con) throws PersistenceException
  {
    // Values are removed before the criterion row so that none is left keyed to a criterion id
    // that no longer exists.
    CriterionValueDbPersister.Default.getInstance().deleteByCriteriaId(id, con);
    SimpleDeleteQuery query = new SimpleDeleteQuery(ListCriterionMappingFactory.getMap());
    query.addWhere("id", id);
    super.runQuery(query, con);
  }

  public void deleteByListDefId(Id listDefId, Connection con) throws PersistenceException
  {
    // Loads the definition's criteria on the same connection and deletes each one through
    // deleteById, so three criteria cost one load and six delete queries.
    for (ListCriterion criterion : ListCriterionDbLoader.Default.getInstance().loadByListDefinitionId(listDefId, con))
    {
      deleteById(criterion.getId(), con);
    }
  }
}
