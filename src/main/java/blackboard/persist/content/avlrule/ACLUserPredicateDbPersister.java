/*
 * Persister contract that saves ACLUserPredicate records and deletes them by id, each with and
 * without a caller-supplied JDBC Connection. Default is a DbPersisterFactory made from this
 * interface and TYPE, matching the user predicate loader.
 */
package blackboard.persist.content.avlrule;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Saves and deletes {@link ACLUserPredicate} rows.
 */
public interface ACLUserPredicateDbPersister extends Persister
{
  public static final String TYPE = "ACLUserPredicateDbPersister";

  public static final DbPersisterFactory<ACLUserPredicateDbPersister> Default = DbPersisterFactory.newInstance(ACLUserPredicateDbPersister.class, TYPE);

  public void persist(ACLUserPredicate obj) throws ValidationException, PersistenceException;

  public void persist(ACLUserPredicate obj, Connection con) throws ValidationException, PersistenceException;

  /**
   * Deletes by the record's own id; both delete forms declare KeyNotFoundException, while the
   * persist forms declare ValidationException.
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
