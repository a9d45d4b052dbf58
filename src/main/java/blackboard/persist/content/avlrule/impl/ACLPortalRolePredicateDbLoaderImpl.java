/*
 * Lists the portal-role rows of an access-control criteria by filtering PORTAL_ROLE_MAP on the
 * criteria id; a criteria with no role rows gives back whatever loadList returns for no matches.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.ACLPortalRolePredicate;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.ACLPortalRolePredicateDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

public class ACLPortalRolePredicateDbLoaderImpl extends NewBaseDbLoader<ACLPortalRolePredicate> implements ACLPortalRolePredicateDbLoader
{
  @Override
  public List<ACLPortalRolePredicate> loadByCriteriaId(Id criteriaId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ACLPredicateDbMap.PORTAL_ROLE_MAP);
    // CriteriaId is the property name that ACLPredicateDbMap binds to the avl_crit_pk1 column.
    query.addWhere("CriteriaId", criteriaId);
    return loadList(query, null);
  }
}
