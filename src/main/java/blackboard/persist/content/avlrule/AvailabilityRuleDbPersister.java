/*
 * Declares the database save and delete operations for availability rules, each offered both with
 * and without a caller-supplied Connection. Callers get an implementation through Default, which
 * the factory builds for this interface under the TYPE name.
 */
package blackboard.persist.content.avlrule;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Saves and deletes {@link AvailabilityRule} rows.
 */
public interface AvailabilityRuleDbPersister extends Persister
{
  public static final String TYPE = "AvailabilityRuleDbPersister";

  /**
   * Created once, when the interface is first loaded; newInstance is keyed on both this interface
   * class and TYPE.
   */
  public static final DbPersisterFactory<AvailabilityRuleDbPersister> Default = DbPersisterFactory.newInstance(AvailabilityRuleDbPersister.class, TYPE);

  public void persist(AvailabilityRule obj) throws ValidationException, PersistenceException;

  public void persist(AvailabilityRule obj, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
