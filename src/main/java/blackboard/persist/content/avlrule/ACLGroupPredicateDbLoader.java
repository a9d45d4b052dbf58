/*
 * Loader contract for ACLGroupPredicate records, listed by criteria id or fetched singly by a
 * criteria id and group id pair. Default is a DbLoaderFactory built from this interface and TYPE.
 */
package blackboard.persist.content.avlrule;

import blackboard.data.content.avlrule.ACLGroupPredicate;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Loads the group members of access-control availability criteria.
 */
public interface ACLGroupPredicateDbLoader extends Loader
{
  public static final String TYPE = "ACLGroupPredicateDbLoader";

  public static final DbLoaderFactory<ACLGroupPredicateDbLoader> Default = DbLoaderFactory.newInstance(ACLGroupPredicateDbLoader.class, TYPE);

  public List<ACLGroupPredicate> loadByCriteriaId(Id criteriaId) throws PersistenceException;

  /**
   * Declares KeyNotFoundException for a pair with no matching record, whereas the list query
   * declares only PersistenceException.
   */
  public ACLGroupPredicate loadByCriteriaIdAndGroupId(Id criteriaId, Id groupId) throws KeyNotFoundException, PersistenceException;
}
