/*
 * Lists the user rows of an access-control criteria by filtering USER_MAP on the criteria id
 * mapped to avl_crit_pk1, on a null connection.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.ACLUserPredicateDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

public class ACLUserPredicateDbLoaderImpl extends NewBaseDbLoader<ACLUserPredicate> implements ACLUserPredicateDbLoader
{
  @Override
  public List<ACLUserPredicate> loadByCriteriaId(Id criteriaId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ACLPredicateDbMap.USER_MAP);
    query.addWhere("CriteriaId", criteriaId);
    // Each returned predicate carries its own id, the criteria id and a UserId read from
    // users_pk1.
    return loadList(query, null);
  }
}
