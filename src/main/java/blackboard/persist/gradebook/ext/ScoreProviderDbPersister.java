/*
 * Declares saving a score provider and deleting one by id, each with and without the caller's
 * Connection.
 */
package blackboard.persist.gradebook.ext;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.ScoreProvider;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.sql.Connection;

/**
 * Contract of {@link blackboard.persist.gradebook.impl.ScoreProviderDbPersisterImpl}.
 */
public interface ScoreProviderDbPersister extends Persister
{
  public static final String TYPE = "ScoreProviderDbPersister";

  /**
   * Shared factory built from this interface and TYPE.
   */
  public static final DbPersisterFactory<ScoreProviderDbPersister> Default = DbPersisterFactory.newInstance(ScoreProviderDbPersister.class, TYPE);

  /**
   * Saving declares ValidationException besides PersistenceException.
   */
  public void persist(ScoreProvider scoreProvider) throws ValidationException, PersistenceException;

  public void persist(ScoreProvider scoreProvider, Connection con) throws ValidationException, PersistenceException;

  /**
   * Deletion goes by Id, while ScoreProviderDbLoader looks providers up by handle.
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
