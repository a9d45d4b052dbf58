/*
 * Loads the group rows of an access-control criteria through GROUP_MAP, filtering on mapped
 * property names such as CriteriaId rather than on column names. One method lists every group row
 * of a criteria; the other fetches the single row linking one criteria to one group.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.ACLGroupPredicate;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.ACLGroupPredicateDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

public class ACLGroupPredicateDbLoaderImpl extends NewBaseDbLoader<ACLGroupPredicate> implements ACLGroupPredicateDbLoader
{
  @Override
  public List<ACLGroupPredicate> loadByCriteriaId(Id criteriaId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ACLPredicateDbMap.GROUP_MAP);
    query.addWhere("CriteriaId", criteriaId);
    // A null connection is passed because this interface method takes none.
    return loadList(query, null);
  }

  @Override
  public ACLGroupPredicate loadByCriteriaIdAndGroupId(Id criteriaId, Id groupId) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ACLPredicateDbMap.GROUP_MAP);
    query.addWhere("CriteriaId", criteriaId);
    // Both filters apply together, so this matches only the row tying this group to this criteria;
    // loadObject returns it as a single predicate, and the method declares KeyNotFoundException
    // for the case where no row matches.
    query.addWhere("GroupId", groupId);
    return loadObject(query, null);
  }
}
