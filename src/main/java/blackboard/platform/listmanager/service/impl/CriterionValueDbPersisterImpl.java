/*
 * Writes criterion values through the persistence base class with the CriterionValueMappingFactory
 * map, and deletes all values of one criterion with a single delete query.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.platform.listmanager.CriterionValue;
import blackboard.platform.listmanager.service.CriterionValueDbPersister;

import java.sql.Connection;

public class CriterionValueDbPersisterImpl extends NewBaseDbPersister<CriterionValue> implements CriterionValueDbPersister
{
  public CriterionValueDbPersisterImpl()
  {
    super(false);
  }

  public void persist(CriterionValue value, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(CriterionValueMappingFactory.getMap(), value, con);
  }

  public void deleteByCriteriaId(Id criterionId, Connection con) throws PersistenceException
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(CriterionValueMappingFactory.getMap());
    // Filters on listCriterionId, so every value of that criterion goes; a criterion with no
    // values deletes zero rows.
    query.addWhere("listCriterionId", criterionId);
    // Runs on the caller's connection.
    super.runQuery(query, con);
  }
}
