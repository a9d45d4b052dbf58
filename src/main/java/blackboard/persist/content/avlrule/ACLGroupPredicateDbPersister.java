/*
 * Persister contract that saves ACLGroupPredicate records and deletes them by id, each with and
 * without a caller-supplied JDBC Connection. Default is a DbPersisterFactory made from this
 * interface and TYPE, the counterpart of the loader's DbLoaderFactory.
 */
package blackboard.persist.content.avlrule;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.ACLGroupPredicate;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Saves and deletes {@link ACLGroupPredicate} rows.
 */
public interface ACLGroupPredicateDbPersister extends Persister
{
  public static final String TYPE = "ACLGroupPredicateDbPersister";

  public static final DbPersisterFactory<ACLGroupPredicateDbPersister> Default = DbPersisterFactory.newInstance(ACLGroupPredicateDbPersister.class, TYPE);

  public void persist(ACLGroupPredicate obj) throws ValidationException, PersistenceException;

  public void persist(ACLGroupPredicate obj, Connection con) throws ValidationException, PersistenceException;

  /**
   * Deletes by the record's own id; both delete forms declare KeyNotFoundException.
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
