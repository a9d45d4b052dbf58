/*
 * Loader contract with a single query, which lists the ACLUserPredicate records of one criteria by
 * its id; Default resolves the implementation through a DbLoaderFactory keyed by TYPE.
 */
package blackboard.persist.content.avlrule;

import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Loads the user members of access-control availability criteria.
 */
public interface ACLUserPredicateDbLoader extends Loader
{
  public static final String TYPE = "ACLUserPredicateDbLoader";

  public static final DbLoaderFactory<ACLUserPredicateDbLoader> Default = DbLoaderFactory.newInstance(ACLUserPredicateDbLoader.class, TYPE);

  public List<ACLUserPredicate> loadByCriteriaId(Id criteriaId) throws PersistenceException;
}
