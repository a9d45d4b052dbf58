/*
 * Declares saving an outcome definition category and deleting one by id, each with and without the
 * caller's Connection.
 */
package blackboard.persist.gradebook.ext;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.sql.Connection;

/**
 * Contract of {@link blackboard.persist.gradebook.impl.OutcomeDefinitionCategoryDbPersisterImpl}.
 */
public interface OutcomeDefinitionCategoryDbPersister extends Persister
{
  public static final String TYPE = "OutcomeDefinitionCategoryDbPersister";

  /**
   * Shared factory built from this interface and TYPE.
   */
  public static final DbPersisterFactory<OutcomeDefinitionCategoryDbPersister> Default = DbPersisterFactory.newInstance(OutcomeDefinitionCategoryDbPersister.class, TYPE);

  /**
   * Saving declares ValidationException and deleting declares KeyNotFoundException; both declare
   * PersistenceException.
   */
  public void persist(OutcomeDefinitionCategory category) throws ValidationException, PersistenceException;

  public void persist(OutcomeDefinitionCategory category, Connection con) throws ValidationException, PersistenceException;

  /**
   * Takes the same kind of category id that OutcomeDefinitionCategoryDbLoader.isInUse checks.
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
