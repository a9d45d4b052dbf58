/*
 * Saves and deletes brand associations through the shared BrandAssociationDbMap.MAP: saves go to
 * the base class's doPersist, and deletes build a DeleteQuery on the same map and run it with
 * runQuery. Each method without a connection forwards to its connection overload with null.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.BrandAssociation;
import blackboard.portal.persist.BrandAssociationDbPersister;

import java.sql.Connection;

/**
 * Implementation of BrandAssociationDbPersister over BrandAssociationDbMap.
 */
public class BrandAssociationDbPersisterImpl extends NewBaseDbPersister<BrandAssociation> implements BrandAssociationDbPersister
{
  public void persist(BrandAssociation target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(BrandAssociation target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(BrandAssociationDbMap.MAP, target, con);
  }

  public void deleteById(Id id) throws PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con) throws PersistenceException
  {
    DeleteQuery query = new DeleteQuery(BrandAssociationDbMap.MAP);
    // Matches only on the mapped id attribute, so only rows whose id equals the argument are
    // targeted.
    query.getCriteria().add(query.getCriteria().equal("id", id));
    super.runQuery(query, con);
  }
}
