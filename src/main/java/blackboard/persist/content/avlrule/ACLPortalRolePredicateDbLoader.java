/*
 * Loader contract with a single query, which lists the ACLPortalRolePredicate records of one
 * criteria by its id; the Default DbLoaderFactory resolves the implementation from this interface
 * and TYPE.
 */
package blackboard.persist.content.avlrule;

import blackboard.data.content.avlrule.ACLPortalRolePredicate;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Loads the portalrole members of access-control availability criteria.
 */
public interface ACLPortalRolePredicateDbLoader extends Loader
{
  public static final String TYPE = "ACLPortalRolePredicateDbLoader";

  public static final DbLoaderFactory<ACLPortalRolePredicateDbLoader> Default = DbLoaderFactory.newInstance(ACLPortalRolePredicateDbLoader.class, TYPE);

  public List<ACLPortalRolePredicate> loadByCriteriaId(Id criteriaId) throws PersistenceException;
}
