/*
 * Declares saving an outcome and deleting outcomes, either by the outcome's own id or by an
 * outcome definition id. Each operation also has a form that takes the caller's Connection.
 */
package blackboard.persist.gradebook.ext;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.sql.Connection;

/**
 * Contract of {@link blackboard.persist.gradebook.impl.OutcomeDbPersisterImpl}.
 */
public interface OutcomeDbPersister extends Persister
{
  public static final String TYPE = "OutcomeDbPersister";

  /**
   * Shared factory built from this interface and TYPE.
   */
  public static final DbPersisterFactory<OutcomeDbPersister> Default = DbPersisterFactory.newInstance(OutcomeDbPersister.class, TYPE);

  public void persist(Outcome outcome) throws ValidationException, PersistenceException;

  public void persist(Outcome outcome, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * The id here is an outcome definition id, not an outcome id, though both delete methods take an
   * Id.
   */
  public void deleteByOutcomeDefId(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteByOutcomeDefId(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
