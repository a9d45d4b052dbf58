/*
 * Declares saving one attempt file and deleting one by id, each with a form that runs on the
 * caller's Connection.
 */
package blackboard.persist.gradebook.ext;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.sql.Connection;

/**
 * Contract of {@link blackboard.persist.gradebook.impl.AttemptFileDbPersisterImpl}.
 */
public interface AttemptFileDbPersister extends Persister
{
  public static final String TYPE = "AttemptFileDbPersister";

  /**
   * Shared factory built from this interface and TYPE.
   */
  public static final DbPersisterFactory<AttemptFileDbPersister> Default = DbPersisterFactory.newInstance(AttemptFileDbPersister.class, TYPE);

  /**
   * Saving declares ValidationException besides PersistenceException; deleting declares
   * KeyNotFoundException instead.
   */
  public void persist(AttemptFile target) throws ValidationException, PersistenceException;

  public void persist(AttemptFile target, Connection con) throws ValidationException, PersistenceException;

  /**
   * Deletion names the file by its Id alone.
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
