/*
 * Loads availability criteria through AvailabilityCriteriaDbMap, either one criteria by its id or
 * all criteria of one rule by the RuleId property. Each query is built fresh on every call and
 * handed to the base loader's loadObject or loadList.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.AvailabilityCriteriaDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.List;

public class AvailabilityCriteriaDbLoaderImpl extends NewBaseDbLoader<AvailabilityCriteria> implements AvailabilityCriteriaDbLoader
{
  @Override
  public AvailabilityCriteria loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AvailabilityCriteriaDbMap.MAP);
    // Filtering on the id property should match one row; the method declares KeyNotFoundException
    // for the case where none does.
    query.addWhere("id", id);
    return loadObject(query, null);
  }

  @Override
  public List<AvailabilityCriteria> loadByRuleId(Id ruleId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AvailabilityCriteriaDbMap.MAP);
    query.addWhere("RuleId", ruleId);
    // A null connection is passed, unlike the three-argument overload, which runs the same query
    // on the caller's connection.
    return loadList(query, null);
  }

  @Override
  public List<AvailabilityCriteria> loadByRuleId(Id ruleId, boolean heavy, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AvailabilityCriteriaDbMap.MAP);
    query.addWhere("RuleId", ruleId);
    // The caller's connection is used here, so the read can see rows written earlier on that same
    // connection.
    return loadList(query, con);
  }
}
