/*
 * Saves and deletes the user rows of an access-control criteria through USER_MAP. Each overload
 * without a Connection forwards null to the form that takes one, so writes and deletes end in
 * doPersist or runQuery on that map.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.content.avlrule.ACLUserPredicateDbPersister;

import java.sql.Connection;

public class ACLUserPredicateDbPersisterImpl extends NewBaseDbPersister<ACLUserPredicate> implements ACLUserPredicateDbPersister
{
  @Override
  public void persist(ACLUserPredicate obj) throws ValidationException, PersistenceException
  {
    persist(obj, null);
  }

  @Override
  public void persist(ACLUserPredicate obj, Connection con) throws ValidationException, PersistenceException
  {
    // The user predicate is written with the columns USER_MAP defines: the pk1 id, avl_crit_pk1
    // and users_pk1.
    doPersist(ACLPredicateDbMap.USER_MAP, obj, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Deletes by the predicate's own pk1 id; rows for the same user under other criteria are left
    // alone.
    DeleteProcedureQuery query = new DeleteProcedureQuery(ACLPredicateDbMap.USER_MAP);
    query.addParameter("id", id);
    runQuery(query, con);
  }
}
