/*
 * Persister contract that saves AvailabilityCriteria records and deletes them by id, each with and
 * without a caller-supplied JDBC Connection. Default is a DbPersisterFactory made from this
 * interface and TYPE.
 */
package blackboard.persist.content.avlrule;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Saves and deletes {@link AvailabilityCriteria} rows.
 */
public interface AvailabilityCriteriaDbPersister extends Persister
{
  public static final String TYPE = "AvailabilityCriteriaDbPersister";

  public static final DbPersisterFactory<AvailabilityCriteriaDbPersister> Default = DbPersisterFactory.newInstance(AvailabilityCriteriaDbPersister.class, TYPE);

  /**
   * persist declares ValidationException beside PersistenceException, while the delete forms
   * declare KeyNotFoundException instead.
   */
  public void persist(AvailabilityCriteria obj) throws ValidationException, PersistenceException;

  public void persist(AvailabilityCriteria obj, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
