/*
 * Loads the criterion value rows attached to one list criterion through a select over the shared
 * criterion value mapping. It rethrows persistence failures as the unchecked
 * ListManagementException, so callers handle no checked exception.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.listmanager.CriterionValue;
import blackboard.platform.listmanager.service.CriterionValueDbLoader;
import blackboard.platform.listmanager.service.ListManagementException;

import java.sql.Connection;
import java.util.List;

public class CriterionValueDbLoaderImpl extends NewBaseDbLoader<CriterionValue> implements CriterionValueDbLoader
{
  public List<CriterionValue> loadByListCriterionId(Id id, Connection conn) {
    SimpleSelectQuery query = new SimpleSelectQuery(CriterionValueMappingFactory.getMap());
    // listCriterionId is the mapped property name, not the column; the mapping resolves it to
    // list_criterion_pk1.
    query.addWhere("listCriterionId", id);
    
    try
    {
      return super.loadList(query, conn);
    }
    catch (PersistenceException e)
    {
      throw new ListManagementException("Error loading Criterion Value", e);
    }
  }

}
