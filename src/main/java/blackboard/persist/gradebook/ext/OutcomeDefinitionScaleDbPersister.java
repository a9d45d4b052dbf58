/*
 * Declares saving an outcome definition scale and deleting one by id, each with and without the
 * caller's Connection.
 */
package blackboard.persist.gradebook.ext;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.sql.Connection;

/**
 * Contract of {@link blackboard.persist.gradebook.impl.OutcomeDefinitionScaleDbPersisterImpl}.
 */
public interface OutcomeDefinitionScaleDbPersister extends Persister
{
  public static final String TYPE = "OutcomeDefinitionScaleDbPersister";

  /**
   * Shared factory built from this interface and TYPE.
   */
  public static final DbPersisterFactory<OutcomeDefinitionScaleDbPersister> Default = DbPersisterFactory.newInstance(OutcomeDefinitionScaleDbPersister.class, TYPE);

  /**
   * Saving declares ValidationException and deleting declares KeyNotFoundException; both declare
   * PersistenceException.
   */
  public void persist(OutcomeDefinitionScale outcomeDefinitionScale) throws ValidationException, PersistenceException;

  public void persist(OutcomeDefinitionScale outcomeDefinitionScale, Connection con) throws ValidationException, PersistenceException;

  /**
   * Takes the same kind of scale id that OutcomeDefinitionScaleDbLoader.isInUse checks.
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
